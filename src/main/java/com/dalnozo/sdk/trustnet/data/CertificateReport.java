/*
 * Keeps a fixed table of hexadecimal strings in one shared static list and nothing else, since no
 * method here reads or tests it and callers use the public field directly. The static block fills
 * the list once, when the JVM first initializes the class, with 167 entries in the order the add
 * calls appear, so an entry's index is its position among those calls. Lookups by equals or
 * contains match only the exact lowercase text of an entry.
 */
package com.dalnozo.sdk.trustnet.data;

import java.util.ArrayList;

/**
 * No constructor is declared, so the default no-argument one exists, but an instance holds no
 * state of its own; every instance and the class itself see the same hashes list.
 */
public class CertificateReport {
	
	/**
	 * Public, static and not final: any code can reassign the field or add and remove entries, and
	 * every reader in the same class loader then sees that change. This initializer runs before
	 * the static block below, because static initializers run in textual order, so the adds find a
	 * non-null list.
	 */
	public static ArrayList<String> hashes = new ArrayList<String>();
	
	static {
		// This first entry lands at index 0 and is forty lowercase hex characters, the width of a
		// SHA-1 digest written in hex; String.equals is exact, so an uppercase or colon-separated
		// rendering of the same value would not match it.
		hashes.add("9f744e9f2b4dbaec0f312c50b6563b8e2d93c311");
		hashes.add("ca3afbcf1240364b44b216208880483919937cf7");
		hashes.add("58e8abb0361533fb80f79b1b6d29d3ff8d5f00f0");
		hashes.add("7f8ab0cfd051876a66f3360f47c88d8cd335fc74");
		hashes.add("5f3afc0a8b64f686673474df7ea9a2fef9fa7a51");
		hashes.add("339b6b1450249b557a01877284d9e02fc3d2d8e9");
		hashes.add("490a7574de870a47fe58eef6c76bebc60b124099");
		hashes.add("5fb7ee0633e259dbad0c4c9ae6d38f1a61c7dc25");
		hashes.add("b8236b002f1d16865301556c11a437caebffc3bb");
		hashes.add("d8a6332ce0036fb185f6634f7d6a066526322827");
		hashes.add("e7a19029d3d552dc0d0fc692d3ea880d152e1a6b");
		hashes.add("027268293e5f5d17aaa4b3c3e6361e1f92575eaa");
		hashes.add("2388c9d371cc9e963dff7d3ca7cefcd625ec190d");
		hashes.add("3e2bf7f2031b96f38ce6c4d8a85d3e2d58476a0f");
		hashes.add("323c118e1bf7b8b65254e2e2100dd6029037f096");
		hashes.add("a3f1333fe242bfcfc5d14e8f394298406810d1a0");
		hashes.add("93057a8815c64fce882ffa9116522878bc536417");
		hashes.add("ccab0ea04c2301d6697bdd379fcd12eb24e3949d");
		hashes.add("55a6723ecbf2eccdc3237470199d2abe11e381d1");
		hashes.add("d69b561148f01c77c54578c10926df5b856976ad");
		hashes.add("dde1d2a901802e1d875e84b3807e4bb1fd994134");
		hashes.add("feb8c432dcf9769aceae3dd8908ffd288665647d");
		hashes.add("5922a1e15aea163521f898396a4646b0441b0fa9");
		hashes.add("0483ed3399ac3608058722edbc5e4600e3bef9d7");
		hashes.add("74207441729cdd92ec7931d823108dc28192e2bb");
		hashes.add("132d0d45534b6997cdb2d5c339e25576609b5cc6");
		hashes.add("06083f593f15a104a069a46ba903d006b7970991");
		hashes.add("9fad91a6ce6ac6c50047c44ec9d4a50d92d84979");
		hashes.add("85a408c09c193e5d51587dcdd61330fd8cde37bf");
		hashes.add("8d1784d537f3037dec70fe578b519a99e610d7b0");
		hashes.add("cba1c5f8b0e35eb8b94512d3f934a2e90610d336");
		hashes.add("aadbbc22238fc401a127bb38ddf41ddb089ef012");
		hashes.add("75e0abb6138512271c04f85fddde38e4b7242efe");
		hashes.add("039eedb80be7a03c6953893b20d2d9323a4c2afd");
		hashes.add("69bd8cf49cd300fb592e1793ca556af3ecaa35fb");
		hashes.add("dac9024f54d8f6df94935fb1732638ca6ad77c13");
		hashes.add("a9e9780814375888f20519b06d2b0d2b6016907d");
		hashes.add("d1eb23a46d17d68fd92564c2f1f1601764d8e349");
		hashes.add("7998a308e14d6585e6c21e153a719fba5ad34ad9");
		hashes.add("e392512f0acff505dff6de067f7537e165ea574b");
		hashes.add("d23209ad23d314232174e40d7f9d62139786633a");
		hashes.add("2ab628485e78fbf3ad9e7910dd6bdf99722c96e5");
		// The index is the call's position counted from zero: this is the forty-third add, so it
		// sits at index 42.
		hashes.add("22d5d8df8f0231d18df79db7cf8a2d64c93f6c3a");
		hashes.add("99a69be61afe886b4d2b82007cb854fc317e1539");
		hashes.add("96c91b0b95b4109842fad0d82279fe60fab91683");
		hashes.add("786a74ac76ab147f9c6a3050ba9ea87efe9ace3c");
		hashes.add("fe45659b79035b98a161b5512eacda580948224d");
		hashes.add("e0b4322eb2f6a568b654538448184a5036874384");
		hashes.add("9cbb4853f6a4f6d352a4e83252556013f5adaf65");
		hashes.add("4eb6d578499b1ccf5f581ead56be3d9b6744a5e5");
		hashes.add("07e032e020b72c3f192f0628a2593a19a70f069e");
		hashes.add("77474fc630e40f4c47643f84bab8c6954a8a41ec");
		hashes.add("61573a11df0ed87ed5926522ead056d744b32371");
		hashes.add("2bb1f53e550c1dc5f1d4e6b76a464b550602ac21");
		hashes.add("cf9e876dd3ebfc422697a3b5a37aa076a9062348");
		hashes.add("d8c5388ab7301b1b6ed47ae645253a6f9f1a2761");
		hashes.add("2796bae63f1801e277261ba0d77770028f20eee4");
		hashes.add("8e1c74f8a620b9e58af461faec2b4756511a52c6");
		hashes.add("3679ca35668772304d30a5fb873b0fa77bb70d54");
		hashes.add("85b5ff679b0c79961fc86e4422004613db179284");
		hashes.add("21fcbd8e7f6caf051bd1b343eca8e76147f20f8a");
		hashes.add("4054da6f1c3f4074aced0feccddb79d153fb901d");
		hashes.add("317a2ad07f2b335ef5a1c34e4b57e8b7d8f1fca6");
		hashes.add("36b12b49f9819ed74c9ebc380fc6568f5dacb2f7");
		hashes.add("da40188b9189a3edeeaeda97fe2f9df5b7d18a41");
		hashes.add("b31eb1b740e36c8402dadc37d44df5d4674952f9");
		hashes.add("409d4bd917b55c27b69b64cb9822440dcd09b889");
		hashes.add("e621f3354379059a4b68309d8a2f74221587ec79");
		hashes.add("8782c6c304353bcfd29692d2593e7d44d934ff11");
		hashes.add("d6daa8208d09d2154d24b52fcb346eb258b28a58");
		hashes.add("1b4b396126276b6491a2686dd70243212d1f1d96");
		hashes.add("31f1fd68226320eec63b3f9dea4a3e537c7c3917");
		hashes.add("6631bf9ef74f9eb6c9d5a60cba6abed1f7bdef7b");
		hashes.add("93e6ab220303b52328dcda569ebae4d1d1ccfb65");
		hashes.add("85371ca6e550143dce2803471bde3a09e8f8770f");
		hashes.add("20d80640df9b25f512253a11eaf7598aeb14b547");
		hashes.add("e0ab059420725493056062023670f7cd2efc6666");
		hashes.add("8025eff46e70c8d472246584fe403b8a8d6adbf5");
		hashes.add("de3f40bd5093d39b6c60f6dabc076201008976c9");
		hashes.add("3bc0380b33c3f6a60c86152293d9dff54b81c004");
		hashes.add("02faf3e291435468607857694df5e45b68851868");
		hashes.add("2e14daec28f0fa1e8e389a4eabeb26c00ad383c3");
		hashes.add("43f9b110d5bafd48225231b0d0082b372fef9a54");
		// ArrayList.contains walks the entries from index 0 and stops at the first equal one, so
		// finding this entry at index 83 costs 84 equals calls, while a string absent from the
		// list costs all 167.
		hashes.add("b1bc968bd4f49d622aa89a81f2150152a41d829c");
		hashes.add("6b2f34ad8958be62fdb06b5ccebb9dd94f4e39f3");
		hashes.add("379a197b418545350ca60369f33c2eaf474f2079");
		hashes.add("ae5083ed7cf45cbc8f61c621fe685d794221156e");
		hashes.add("25019019cffbd9991cb76825748d945f30939542");
		hashes.add("7e784a101c8265cc2de1f16d47b440cad90a1945");
		hashes.add("37f76de6077c90c5b13e931ab74110b4f2e49a27");
		hashes.add("dafaf7fa6684ec068f1450bdc7c281a5bca96457");
		hashes.add("89df74fe5cf40f4a80f9e3377d54da91e101318e");
		hashes.add("a073e5c5bd43610d864c21130a855857cc9cea46");
		hashes.add("91c6d6ee3e8ac86384e548c299295c756c817b81");
		hashes.add("f17f6fb631dc99e3a3c87ffe1cf1811088d96033");
		hashes.add("b561ebeaa4dee4254b691a98a55747c234c7d971");
		hashes.add("503006091d97d4f5ae39f7cbe7927d7d652d3431");
		hashes.add("ad7e1c28b064ef8f6003402014c3d0e3370eb58a");
		hashes.add("4d2378ec919539b5007f758f033b211ec54d8bcf");
		hashes.add("e7b4f69d61ec9069db7e90a7401a3cf47d4fe8ee");
		hashes.add("1f4914f7d874951dddae02c0befd3a2d82755185");
		hashes.add("4313bb96f1d5869bc14e6a92f6cff63469878237");
		hashes.add("a1db6393916f17e4185509400415c70240b0ae6b");
		hashes.add("f18b538d1be903b6a6f056435b171589caf36bf2");
		hashes.add("3921c115c15d0eca5ccb5bc4f07d21d8050b566a");
		hashes.add("97817950d81c9670cc34d809cf794431367ef474");
		hashes.add("0563b8630d62d75abbc8ab1e4bdfb5a899b24d43");
		hashes.add("a0a1ab90c9fc847b3b1261e8977d5fd32261d3cc");
		hashes.add("b51c067cee2b0c3df855ab2d92f4fe39d4e70f0e");
		hashes.add("9baae59f56ee21cb435abe2593dfa7f040d11dcb");
		hashes.add("8baf4c9b1df02a92f7da128eb91bacf498604b6f");
		hashes.add("60d68974b5c2659e8a0fc1887c88d246691b182c");
		hashes.add("aec5fb3fc8e1bfc4e54f03075a9ae800b7f7b6fa");
		hashes.add("293621028b20ed02f566c532d1d6ed909f45002f");
		hashes.add("f373b387065a28848af2f34ace192bddc78e9cac");
		hashes.add("f48b11bfdeabbe94542071e641de6bbe882b40b9");
		hashes.add("5f3b8cf2f810b37d78b4ceec1919c37334b9c774");
		hashes.add("101dfa3fd50bcbbb9bb5600c1955a41af4733a04");
		hashes.add("28903a635b5280fae6774c0b6da7d6baa64af2e8");
		hashes.add("4abdeeec950d359c89aec752a12c5b29f6d6aa0c");
		hashes.add("5f4e1fcf31b7913b850b54f6e5ff501a2b6fc6cf");
		hashes.add("de28f4a4ffe5b92fa3c503d1a349a7f9962a8212");
		// ArrayList keeps duplicates, so text added twice would still make contains return true,
		// but size() would count both copies and indexOf would return the earlier position.
		hashes.add("c8ec8c879269cb4bab39e98d7e5767f31495739d");
		hashes.add("b80186d1eb9c86a54104cf3054f34c52b7e558c6");
		hashes.add("58119f0e128287ea50fdd987456f4f78dcfad6d4");
		hashes.add("b12e13634586a46f1ab2606837582dc4acfd9497");
		hashes.add("925a8f8d2c6d04e0665f596aff22d863e8256f3f");
		hashes.add("3a44735ae581901f248661461e3b9cc45ff53a1b");
		hashes.add("51c6e70849066ef392d45ca00d6da3628fc35239");
		hashes.add("f9b5b632455f9cbeec575f80dce96e2cc7b278b7");
		hashes.add("4f99aa93fb2bd13726a1994ace7ff005f2935d1e");
		hashes.add("2f783d255218a74a653971b52ca29c45156fe919");
		hashes.add("3bc49f48f8f373a09c1ebdf85bb1c365c7d811b3");
		hashes.add("8c96baebdd2b070748ee303266a0f3986e7cae58");
		hashes.add("70179b868c00a4fa609152223f9f3e32bde00562");
		hashes.add("e5df743cb601c49b9843dcab8ce86a81109fe48e");
		hashes.add("e19fe30e8b84609e809b170d72a8c5ba6e1409bd");
		hashes.add("6e3a55a4190c195c93843cc0db722e313061f0b1");
		hashes.add("879f4bee05df98583be360d633e70d3ffe9871af");
		hashes.add("67650df17e8e7e5b8240a4f4564bcfe23d69c6f0");
		hashes.add("74f8a3c3efe7b390064b83903c21646020e5dfce");
		hashes.add("d4de20d05e66fc53fe1a50882c78db2852cae474");
		// These adds run during class initialization, which the JVM performs under its own lock,
		// so a thread reading hashes after the class is initialized sees the full list; later
		// changes made through the public field get no such guarantee, because ArrayList does no
		// locking of its own.
		hashes.add("aced5f6553fd25ce015f1f7a483b6a749f6178c6");
		hashes.add("6252dc40f71143a22fde9ef7348e064251b18118");
		hashes.add("8cf427fd790c3ad166068de81e57efbb932272d4");
		hashes.add("2ac8d58b57cebf2f49aff2fc768f511462907a41");
		hashes.add("b435d4e1119d1c6690a749ebb394bd637ba782b7");
		hashes.add("4a65d5f41def39b8b8904a4ad3648133cfc7a1d1");
		hashes.add("c9a8b9e755805e58e35377a725ebafc37b27ccd7");
		hashes.add("47beabc922eae80e78783462a79f45c254fde68b");
		hashes.add("a8985d3a65e5e5c4b2d7d66d40c6dd2fb19c5436");
		hashes.add("f9cd0e2cda7624c18fbdf0f0abb645b8f7fed57a");
		hashes.add("5f43e5b1bff8788cac1cc7ca4a9ac6222bcc34c6");
		hashes.add("fab7ee36972662fb2db02af6bf03fde87c4b2f9b");
		hashes.add("d3c063f219ed073e34ad5d750b327629ffd59af2");
		hashes.add("59af82799186c7b47507cbcf035746eb04ddb716");
		hashes.add("1632478d89f9213a92008563f5a4a7d312408ad6");
		hashes.add("093c61f38b8bdc7d55df7538020500e125f5c836");
		hashes.add("7e04de896a3e666d00e687d33ffad93be83d349e");
		hashes.add("590d2d7d884f402e617ea562321765cf17d894e9");
		hashes.add("b94294bf91ea8fb64be61097c7fb001359b676cb");
		hashes.add("f517a24f9a48c6c9f8a200269fdc0f482cab3089");
		hashes.add("4812bd923ca8c43906e7306d2796e6a4cf222e7d");
		hashes.add("a14b48d943ee0a0e40904f3ce0a4c09193515d3f");
		hashes.add("ddfb16cd4931c973a2037d3fc83a4d7d775d05e4");
		hashes.add("df3c24f9bfd666761b268073fe06d1cc8d4f82a4");
		// The last add, at index 166, leaves size() at 167; an entry appended after this line
		// would take index 167 and move no existing index, while one inserted earlier would push
		// every later index up by one.
		hashes.add("1b8eea5796291ac939eab80a811a7373c0937967");
	}
	
}
