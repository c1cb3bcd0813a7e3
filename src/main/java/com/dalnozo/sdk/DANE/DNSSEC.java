/*
 * Checks a host's TLS certificate chain against the DANE TLSA records published for port 443 over
 * TCP, after proving those records through DNSSEC. loadTLSA queries the records and checks every
 * answer signature with verifyZone, which fetches the signer's DNSKEY set and then calls
 * verifyDsRecordForSignerOf; that method verifies the parent's signed DS set through verifyZone
 * again, climbing zone by zone until the root's key set matches the trust anchor. Proven records
 * are cached per host name in a shared concurrent map, which verifyRecord reads before it queries.
 * verifyRecord then dispatches each record by certificate usage and selector to helpers that
 * compare whole certificates or public keys, by exact bytes or by SHA-256 or SHA-512 hex digest.
 */
package com.dalnozo.sdk.DANE;

import com.dalnozo.sdk.Logger;
import com.dalnozo.sdk.Util;
import com.dalnozo.sdk.Dalnozo;
import com.dalnozo.sdk.exceptions.CertificateAnomalyException;
import com.dalnozo.sdk.exceptions.DNSSECException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xbill.DNS.DClass;
import org.xbill.DNS.DNSKEYRecord;
import org.xbill.DNS.DSRecord;
import org.xbill.DNS.ExtendedFlags;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Options;
import org.xbill.DNS.RRSIGRecord;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.TLSARecord;
import org.xbill.DNS.Type;

public class DNSSEC {
    private static final String TAG = DNSSEC.class.getSimpleName();
    /**
     * Thrown by the byte and digest comparisons when a certificate or key does not match the
     * record data.
     */
    private static final String DANE_ERROR = "TLSA record does not match presented certificate chain";
    /**
     * The trust anchor: the DS data of the root zone's key-signing key (KSK-2017) as IANA publishes it. The
     * dnssec.anchor system property gives another root's, as dns.server gives another server.
     */
    private static final String ROOT_ANCHOR = "20326 8 2 E06D44B80B8F1D39A95C0B0D7C65D08458E880409BBC683457104237C7F8EC8D";

    /**
     * Proven TLSA records, keyed by the host name exactly as passed in. Each loadTLSA call
     * overwrites the entry, and nothing in this class removes entries. The concurrent map lets
     * threads share it.
     */
    private static Map<String,List<TLSARecord>> TLSARecords = new ConcurrentHashMap<>();

    /**
     * Fails unless every answer RRset carries at least one signature and each signature verifies
     * up to the root. Any failure throws before the cache is written, so only fully verified
     * record lists are stored and returned.
     */
    public static List<TLSARecord> loadTLSA(String hostName) throws IOException, DNSSECException {

        Logger logger = Dalnozo.getConfig().getLogger();

        // Concatenating with the root makes the name absolute: host example.com becomes
        // _443._tcp.example.com. with the trailing dot, so no search domain is appended.
        Name full = Name.concatenate(Name.fromString("_443._tcp."+hostName), Name.root);

        Resolver res = newResolver();

        Record question = Record.newRecord(full, Type.TLSA, DClass.IN);

        logger.logDebug(TAG, "Querying TLSA record");
        Message query = Message.newQuery(question);
        // The resolver sets the DO flag, so a DNSSEC-aware server adds the RRSIG records that
        // set.sigs() reads below.
        Message response = res.send(query);
        logger.logDebug(TAG, "TLSA query complete");

        RRset[] answer = response.getSectionRRsets(Section.ANSWER);

        ArrayList<TLSARecord> records = new ArrayList<>();
        logger.logDebug(TAG, String.format("Found %d records", answer.length));

        // A record of another type in the answer, such as a CNAME, is left out of the result, but
        // its set still has to be signed and verified.
        for(RRset set : answer) {
            Iterator rrIterator = set.rrs();
            while(rrIterator.hasNext()) {
                Record rec = (Record)rrIterator.next();
                int type = rec.getType();

                if(type == Type.TLSA) {
                    TLSARecord record = (TLSARecord)rec;
                    records.add(record);
                }
            }
            Iterator sigIterator = set.sigs();
            // An unsigned set fails the whole lookup instead of being skipped, so answers from an
            // unsigned zone are rejected.
            if (!sigIterator.hasNext()) {
                throw new DNSSECException(TAG, "Record set is not signed");
            }
            while(sigIterator.hasNext()) {
                RRSIGRecord rec = (RRSIGRecord)sigIterator.next();
                verifyZone(set, rec);
            }
        }

        TLSARecords.put(hostName, records);

        return records;
    }

    /**
     * Returns null for a null chain without any lookup. Otherwise it takes the cached records or
     * loads them, and succeeds as soon as one record matches, returning all of the host's records.
     */
    public static List<TLSARecord> verifyRecord(String hostName, X509Certificate[] chain) throws CertificateException, NoSuchAlgorithmException, IOException, DNSSECException {
        if (chain == null) {
            return null;
        }

        List<TLSARecord> records = TLSARecords.get(hostName);
        if (records == null) {
            records = loadTLSA(hostName);
        }

        // one record that matches is enough (e.g. during a key rollover); with none, the last mismatch is thrown
        CertificateException mismatch = null;
        for (TLSARecord record: records) {
            int selector = record.getSelector();
            int matchingType = record.getMatchingType();
            int usage = record.getCertificateUsage();
            byte[] data = record.getCertificateAssociationData();

            try {
                // CA constraint (0) looks for the record data anywhere in the chain. Service
                // certificate (1) and domain-issued (3) are compared only with the leaf, chain[0].
                // Trust anchor assertion (2) also requires the chain to lead to the named anchor.
                // A selector other than full certificate or SubjectPublicKeyInfo is malformed.
                switch (usage) {
                    case TLSARecord.CertificateUsage.CA_CONSTRAINT:
                        if (selector == TLSARecord.Selector.FULL_CERTIFICATE) {
                            verifyCAConstraint(chain, data, matchingType, false);
                        } else if (selector == TLSARecord.Selector.SUBJECT_PUBLIC_KEY_INFO){
                            verifyCAPublicKeyConstraint(chain, data, matchingType, false);
                        } else {
                            throw new CertificateAnomalyException(TAG, "Malformed TLSA record", null);
                        }
                        break;
                    case TLSARecord.CertificateUsage.SERVICE_CERTIFICATE_CONSTRAINT:
                    case TLSARecord.CertificateUsage.DOMAIN_ISSUED_CERTIFICATE:
                        if (selector == TLSARecord.Selector.FULL_CERTIFICATE) {
                            // A NoSuchAlgorithmException from a digest is not a
                            // CertificateException, so it propagates at once instead of counting
                            // as a mismatch.
                            verifyCertificate(chain[0], data, matchingType);
                        } else if (selector == TLSARecord.Selector.SUBJECT_PUBLIC_KEY_INFO) {
                            verifyPublicKey(chain[0], data, matchingType);
                        } else {
                            throw new CertificateAnomalyException(TAG, "Malformed TLSA record", null);
                        }
                        break;
                    case TLSARecord.CertificateUsage.TRUST_ANCHOR_ASSERTION:
                        if (selector == TLSARecord.Selector.FULL_CERTIFICATE) {
                            verifyTrustAnchor(chain, data, matchingType);
                        } else if (selector == TLSARecord.Selector.SUBJECT_PUBLIC_KEY_INFO) {
                            verifyTrustAnchorPublicKey(chain, data, matchingType);
                        } else {
                            throw new CertificateAnomalyException(TAG, "Malformed TLSA record", null);
                        }
                        break;
                    default:
                        throw new CertificateAnomalyException(TAG, "Malformed TLSA record", null);
                }
                // Returning inside the try ends the search at the first record whose check threw
                // nothing.
                return records;
            } catch (CertificateException e) {
                mismatch = e;
            }
        }
        if (mismatch != null) {
            throw mismatch;
        }
        return records;
    }

    /**
     * Picks the DNSKEY whose key tag equals the signature's by querying the signer's name, checks
     * the RRSIG over the set with it, then proves that key set through the parent. Each level
     * sends a DNSKEY query and a DS query, and the recursion ends at the root.
     */
    private static void verifyZone(RRset set, RRSIGRecord rec) throws DNSSECException, IOException {
        Name signer = rec.getSigner();
        int tag = rec.getFootprint();
        Logger logger = Dalnozo.getConfig().getLogger();
        logger.logDebug(TAG, String.format("Verifying zone %s with signer %s", rec.getName().toString(), signer.toString()));

        DNSKEYRecord keyRec = null;
        RRset keySet = null;
        logger.logDebug(TAG, "Sending DNSKEY query");
        Options.set("multiline");
        Resolver resolver = newResolver();
        Record question = Record.newRecord(signer, Type.DNSKEY, DClass.IN);
        Message query = Message.newQuery(question);
        Message response = resolver.send(query);
        Options.unset("multiline");
        logger.logDebug(TAG, "DNSKEY query complete");

        RRset[] answer = response.getSectionRRsets(Section.ANSWER);

        for(RRset answerSet : answer) {
            Iterator rrIterator = answerSet.rrs();
            while(rrIterator.hasNext()) {
                Record answerRecord = (Record)rrIterator.next();

                if (answerRecord instanceof DNSKEYRecord) {
                    DNSKEYRecord dnsKeyRec = (DNSKEYRecord) answerRecord;

                    // The first key in a set with a matching tag is taken, and break ends only the
                    // scan of that set. keySet keeps the whole RRset, because the DS check needs
                    // every key and signature in it.
                    if (dnsKeyRec.getFootprint() == tag) {
                        keyRec = dnsKeyRec;
                        keySet = answerSet;
                        break;
                    }
                }
            }
        }

        if (keyRec == null) {
            throw new DNSSECException(TAG, "Could not find DNSKEY record matching tag: " + tag);
        }
        logger.logDebug(TAG, String.format("DNSKEY key found, tag = %d", tag));

        try {
            logger.logDebug(TAG, "Verifying RRSet with received DNSKEY");
            // dnsjava's verify checks both the signature bytes and the RRSIG validity period. Its
            // exceptions are rewrapped with their message, or a default when the message is null.
            org.xbill.DNS.DNSSEC.verify(set, rec, keyRec);
            logger.logDebug(TAG, "Verification successful");
        } catch (org.xbill.DNS.DNSSEC.DNSSECException e) {
            String message = e.getMessage();
            if (message == null) {
                message = "Error verifying record";
            }
            throw new DNSSECException(TAG, message);
        }
        // A valid signature alone proves nothing until the signing key chains to the parent zone,
        // which this call establishes.
        verifyDsRecordForSignerOf(rec, keySet);
    }

    /** The signer's DNSKEY set must be signed by a key that its parent's signed DS record, or at the root the trust anchor, names. */
    private static void verifyDsRecordForSignerOf(RRSIGRecord rec, RRset keySet) throws IOException, DNSSECException {
        Name signer = rec.getSigner();
        Resolver res  = newResolver();

        Logger logger = Dalnozo.getConfig().getLogger();
        logger.logDebug(TAG, "Requesting DS record");
        Record question = Record.newRecord(signer, Type.DS, DClass.IN);
        Message query = Message.newQuery(question);
        Message response = res.send(query);

        RRset[] answer = response.getSectionRRsets(Section.ANSWER);

        // An empty DS answer is accepted only for the root zone, whose keys are checked against
        // the anchor instead; for any other signer it breaks the chain of trust.
        if (answer.length == 0) {
            if (!signer.equals(Name.root)) {
                throw new DNSSECException(TAG, "No DS record for " + signer);
            }
            logger.logDebug(TAG, "Requested zone is signed by root");
            String anchor = System.getProperty("dnssec.anchor", ROOT_ANCHOR);
            // The anchor text is parsed as a DS record owned by the root with TTL 0, so verifyKeys
            // treats it exactly like a DS set fetched from a parent.
            verifyKeys(keySet, new RRset(Record.fromString(Name.root, Type.DS, DClass.IN, 0, anchor, Name.root)));
        }

        // The DS set for a zone is signed by its parent, so verifyZone here recurses one level up.
        // Only after that proof does the set vouch for keySet.
        for(RRset set : answer) {
            Iterator sigIterator = set.sigs();
            if (!sigIterator.hasNext()) {
                throw new DNSSECException(TAG, "Record set is not signed");
            }
            while(sigIterator.hasNext()) {
                Record sigRecord = (Record)sigIterator.next();

                if (sigRecord instanceof RRSIGRecord) {
                    RRSIGRecord rr = (RRSIGRecord) sigRecord;

                    verifyZone(set, rr);
                }
            }
            verifyKeys(keySet, set);
        }
    }

    /**
     * Succeeds when some DNSKEY both hashes to a DS in dsSet and verifies one of keySet's own
     * RRSIGs. For example, a DNSKEY set signed by its KSK passes when the DS holds that KSK's
     * digest, and a ZSK with no DS entry is skipped.
     */
    private static void verifyKeys(RRset keySet, RRset dsSet) throws DNSSECException {
        Iterator dsIterator = dsSet.rrs();
        while (dsIterator.hasNext()) {
            DSRecord ds = (DSRecord) dsIterator.next();
            Iterator keyIterator = keySet.rrs();
            while (keyIterator.hasNext()) {
                DNSKEYRecord key = (DNSKEYRecord) keyIterator.next();
                // Key tags are 16 bits and can collide, so the digest is recomputed from the key
                // with the DS record's own digest algorithm and compared byte for byte.
                if (key.getFootprint() != ds.getFootprint() || !Arrays.equals(
                        new DSRecord(key.getName(), key.getDClass(), 0, ds.getDigestID(), key).getDigest(), ds.getDigest())) {
                    continue;
                }
                // Any signature on the key set counts, so the matching key need not be the one
                // that signed the set verifyZone started from.
                Iterator sigIterator = keySet.sigs();
                while (sigIterator.hasNext()) {
                    RRSIGRecord sig = (RRSIGRecord) sigIterator.next();
                    try {
                        org.xbill.DNS.DNSSEC.verify(keySet, sig, key);
                        return;
                    } catch (org.xbill.DNS.DNSSEC.DNSSECException e) {
                        // signed by another key
                    }
                }
            }
        }
        // Reached when no DS and key pair matched, including when dsSet is empty.
        throw new DNSSECException(TAG, "No DNSKEY of " + keySet.getName() + " matches its DS record");
    }

    /**
     * Every query gets a fresh resolver. EDNS version 0 with the DO flag asks for DNSSEC records.
     * Keeping truncation handling on makes dnsjava retry a truncated UDP answer over TCP. The
     * timeout is 15 seconds.
     */
    private static Resolver newResolver() throws UnknownHostException {
        Resolver res  = new ExtendedResolver();

        res.setEDNS(0, 0, ExtendedFlags.DO, null);
        res.setIgnoreTruncation(false);
        res.setTimeout(15);

        return res;
    }

    /**
     * With EXACT, the data is parsed as a DER certificate and the chain must lead to its key. A
     * parse failure escapes as the CertificateException from generateCertificate. With a digest,
     * the anchor must be found in the presented chain by hash, and the chain must lead to it.
     */
    private static void verifyTrustAnchor(X509Certificate[] certificates, byte[] data, int matchingType) throws CertificateException {
        switch (matchingType) {
            case TLSARecord.MatchingType.EXACT: {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                InputStream in = new ByteArrayInputStream(data);
                X509Certificate certificate = (X509Certificate)certFactory.generateCertificate(in);
                try {
                    verifyChainUpTo(certificates, certificate.getPublicKey());
                } catch (Exception e) {
                    throw new CertificateAnomalyException(TAG, "Could nto verify Trust Anchor in the TLSA record", null);
                }
                break;
            }
            case TLSARecord.MatchingType.SHA256:
            case TLSARecord.MatchingType.SHA512:
                verifyCAConstraint(certificates, data, matchingType, true);
                break;
            default:
                throw new CertificateAnomalyException(TAG, "Malformed TLSA record", null);
        }
    }

    private static void verifyTrustAnchorPublicKey(X509Certificate[] certificates, byte[] data, int matchingType) throws CertificateAnomalyException {
        switch (matchingType) {
            case TLSARecord.MatchingType.EXACT: {
                PublicKey publicKey = null;
                // The record does not name the key algorithm, so the RSA, EC and DSA factories are
                // tried in turn, and the first one that parses the SubjectPublicKeyInfo wins.
                String[] algorithms = {"RSA", "EC", "DSA"};
                for (String algorithm: algorithms) {
                    try {
                        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
                        publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(data));
                        break;
                    } catch (Exception e) {
                        //ignore
                    }
                }
                if (publicKey == null) {
                    throw new CertificateAnomalyException(TAG, "Could nto create public key to verify Trust Anchor in the TLSA record", null);
                }
                try {
                    verifyChainUpTo(certificates, publicKey);
                } catch (Exception e) {
                    throw new CertificateAnomalyException(TAG, "Could nto verify Trust Anchor in the TLSA record", null);
                }
                break;
            }
            case TLSARecord.MatchingType.SHA256:
            case TLSARecord.MatchingType.SHA512:
                verifyCAPublicKeyConstraint(certificates, data, matchingType, true);
                break;
            default:
                throw new CertificateAnomalyException(TAG, "Malformed TLSA record", null);
        }
    }

    /**
     * The trust anchor may sit above intermediates: walking up from the leaf, each certificate that the anchor's
     * key did not sign must be signed by the next one in the chain.
     */
    private static void verifyChainUpTo(X509Certificate[] certificates, PublicKey anchorKey) throws Exception {
        // With chain [leaf, intermediate, root] and an anchor that signed the intermediate: the
        // leaf fails against the anchor and is checked against the intermediate's key, then at i =
        // 1 the anchor verifies and the loop returns. A failed link, or i + 1 running past the
        // end, propagates an exception, which every caller turns into a
        // CertificateAnomalyException.
        for (int i = 0; ; i++) {
            try {
                certificates[i].verify(anchorKey);
                return;
            } catch (Exception e) {
                certificates[i].verify(certificates[i + 1].getPublicKey());
            }
        }
    }

    /**
     * Stops at the first certificate, from the leaf up, whose encoding matches. Any exception from
     * a comparison, including a malformed matching type, only moves on to the next certificate. So
     * usage 0 with a bad type ends as "Could not verify TLSA CA constraint". With trustAnchor set,
     * the chain must also verify up to the matched certificate's key.
     */
    private static void verifyCAConstraint(X509Certificate[] certificates, byte[] data, int mtype, boolean trustAnchor) throws CertificateAnomalyException {
        boolean reallyContainsIt = false;
        X509Certificate anchor = null;
        for (X509Certificate certificate: certificates) {
            try {
                verifyCertificate(certificate, data, mtype);
                reallyContainsIt = true;
                anchor = certificate;
            } catch (Exception e) {
                // ignore
                continue;
            }
            break;
        }
        if (!reallyContainsIt) {
            throw new CertificateAnomalyException(TAG, "Could not verify TLSA CA constraint", null);
        }

        if (trustAnchor) {
            try {
                verifyChainUpTo(certificates, anchor.getPublicKey());
            } catch (Exception e) {
                throw new CertificateAnomalyException(TAG, "Could not verify Trust Anchor", null);
            }
        }
    }

    /**
     * Same search as verifyCAConstraint, but over each certificate's public key, and the matched
     * key becomes the anchor for the chain check.
     */
    private static void verifyCAPublicKeyConstraint(X509Certificate[] certificates, byte[] data, int mtype, boolean trustAnchor) throws CertificateAnomalyException {
        boolean reallyContainsIt = false;
        PublicKey publicKey = null;
        for (X509Certificate certificate: certificates) {
            try {
                verifyPublicKey(certificate, data, mtype);
                reallyContainsIt = true;
                publicKey = certificate.getPublicKey();
            } catch (Exception e) {
                // ignore
                continue;
            }
            break;
        }

        if (!reallyContainsIt) {
            throw new CertificateAnomalyException(TAG, "Could not verify TLSA CA constraint", null);
        }
        if (trustAnchor) {
            try {
                verifyChainUpTo(certificates, publicKey);
            } catch (Exception e) {
                throw new CertificateAnomalyException(TAG, "Could not verify Trust Anchor", null);
            }
        }
    }

    /**
     * Compares the certificate's encoded public key with the data, either directly or as hex
     * digest strings. Because the comparison is between strings, the Util thumbprint and hexify
     * helpers must produce the same hex format.
     */
    private static void verifyPublicKey(X509Certificate certificate, byte[] data, int matchingType) throws CertificateAnomalyException, NoSuchAlgorithmException {
        switch (matchingType) {
            case TLSARecord.MatchingType.EXACT:
                if(!Arrays.equals(certificate.getPublicKey().getEncoded(), data)) {
                    throw new CertificateAnomalyException(TAG, DANE_ERROR, certificate);
                }
                break;
            case TLSARecord.MatchingType.SHA256:
                String thumbprint256 = Util.getThumbPrintSHA256(certificate.getPublicKey().getEncoded());
                String hex256 = Util.hexify(data);
                if(!thumbprint256.equals(hex256)) {
                    throw new CertificateAnomalyException(TAG, DANE_ERROR, certificate);
                }
                break;
            case TLSARecord.MatchingType.SHA512:
                String thumbprint512 = Util.getThumbPrintSHA512(certificate.getPublicKey().getEncoded());
                String hex512 = Util.hexify(data);
                if(!thumbprint512.equals(hex512)) {
                    throw new CertificateAnomalyException(TAG, DANE_ERROR, certificate);
                }
                break;
            default:
                throw new CertificateAnomalyException(TAG, "Malformed TLSA record", null);
        }
    }

    /**
     * Same comparison as verifyPublicKey, but over the whole DER certificate. getEncoded can also
     * throw CertificateEncodingException.
     */
    private static void verifyCertificate(X509Certificate certificate, byte[] data, int matchingType) throws CertificateEncodingException, CertificateAnomalyException, NoSuchAlgorithmException {
        switch (matchingType) {
            case TLSARecord.MatchingType.EXACT:
                if(!Arrays.equals(certificate.getEncoded(), data)) {
                    throw new CertificateAnomalyException(TAG, DANE_ERROR, certificate);
                }
                break;
            case TLSARecord.MatchingType.SHA256:
                String thumbprint256 = Util.getThumbPrintSHA256(certificate.getEncoded());
                String hex256 = Util.hexify(data);
                if(!thumbprint256.equals(hex256)) {
                    throw new CertificateAnomalyException(TAG, DANE_ERROR, certificate);
                }
                break;
            case TLSARecord.MatchingType.SHA512:
                String thumbprint512 = Util.getThumbPrintSHA512(certificate.getEncoded());
                String hex512 = Util.hexify(data);
                if(!thumbprint512.equals(hex512)) {
                    throw new CertificateAnomalyException(TAG, DANE_ERROR, certificate);
                }
                break;
            default:
                throw new CertificateAnomalyException(TAG, "Malformed TLSA record", null);
        }
    }
}
