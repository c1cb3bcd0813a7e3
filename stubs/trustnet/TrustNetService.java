/*
 * Stand-in for the TrustNet reputation service, the maker's server, which can't be had here.
 * It answers POST /v1/reputation with checks that it computes from the certificates sent;
 * it holds no reputation data of its own beyond a blacklist of SHA-1 fingerprints given at start.
 *
 * Start on a loopback port (gson on the class path):
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar \
 *        stubs/trustnet/TrustNetService.java 8080 [blacklisted SHA-1 ...]
 */
package trustnet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrustNetService {
    /** DER of the CA/Browser Forum EV policy OID 2.23.140.1.1 */
    private static final byte[] EV_POLICY = {0x06, 0x05, 0x67, (byte) 0x81, 0x0c, 0x01, 0x01};

    private final HttpServer server;
    private final Set<String> blacklist;

    public TrustNetService(int port, Set<String> blacklist) throws IOException {
        this.blacklist = blacklist;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/reputation", this::reputation);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TrustNetService service = new TrustNetService(Integer.parseInt(args[0]),
                new HashSet<>(Arrays.asList(args).subList(1, args.length)));
        System.out.println("TrustNet stand-in on http://127.0.0.1:" + service.getPort());
    }

    private void reputation(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("tn-api-key");
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, null);
            return;
        }
        if (key == null || key.trim().isEmpty()) {
            send(exchange, 401, null);
            return;
        }
        List<X509Certificate> chain = new ArrayList<>();
        String serverFqdn = null;
        try {
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray encoded = new JsonArray();
            if (request.has("certificates")) {
                encoded = request.getAsJsonArray("certificates");
            } else if (request.has("certificate")) {
                encoded.add(request.get("certificate"));
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (JsonElement element : encoded) {
                chain.add((X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(Base64.getDecoder().decode(element.getAsString()))));
            }
            if (request.has("serverFqdn")) {
                serverFqdn = request.get("serverFqdn").getAsString();
            }
        } catch (Exception e) {
            chain.clear();
        }
        if (chain.isEmpty()) {
            send(exchange, 400, null);
            return;
        }
        send(exchange, 200, reputationOf(chain, serverFqdn).toString());
    }

    private JsonObject reputationOf(List<X509Certificate> chain, String serverFqdn) {
        X509Certificate leaf = chain.get(0);
        String fingerprint = sha1(leaf);
        Map<String, String> outcomes = new LinkedHashMap<>();
        outcomes.put("VALID_SSL_CERTIFICATE", outcome(isWithinDates(leaf) && names(leaf, serverFqdn)));
        outcomes.put("VALID_EV_SSL_CERTIFICATE", outcome(hasEVPolicy(leaf)));
        outcomes.put("KEY_STRENGTH", outcome(isStrong(leaf.getPublicKey())));
        outcomes.put("CA_SIGNING_STRENGTH", outcome(chain.stream().noneMatch(TrustNetService::isWeakSignature)));
        outcomes.put("AUTHORIZED_CA", chain.size() < 2 ? "UNDETERMINED" : outcome(isLinked(chain)));
        outcomes.put("BLACKLIST_STATUS", outcome(!blacklist.contains(fingerprint)));
        outcomes.put("REVOCATION_STATUS", "UNDETERMINED"); // no revocation source here

        JsonArray checks = new JsonArray();
        int succeeded = 0;
        for (Map.Entry<String, String> entry : outcomes.entrySet()) {
            JsonObject check = new JsonObject();
            check.addProperty("category", entry.getKey());
            check.addProperty("outcome", entry.getValue());
            checks.add(check);
            succeeded += entry.getValue().equals("SUCCESS") ? 1 : 0;
        }
        JsonObject reputation = new JsonObject();
        reputation.addProperty("score", (float) succeeded / outcomes.size());
        reputation.add("checks", checks);
        JsonObject fingerprintObject = new JsonObject();
        fingerprintObject.addProperty("algorithm", "SHA1");
        fingerprintObject.addProperty("fingerprint", fingerprint);
        JsonObject value = new JsonObject();
        value.add("fingerprint", fingerprintObject);
        value.add("reputation", reputation);
        JsonArray values = new JsonArray();
        values.add(value);
        JsonObject response = new JsonObject();
        response.add("reputationValues", values);
        return response;
    }

    private static String outcome(boolean success) {
        return success ? "SUCCESS" : "FAILURE";
    }

    private static boolean isWithinDates(X509Certificate certificate) {
        try {
            certificate.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The host matches a DNS or IP subject alternative name, one leading wildcard label allowed. */
    private static boolean names(X509Certificate certificate, String host) {
        try {
            Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
            if (host == null || alternativeNames == null) {
                return false;
            }
            String wanted = host.toLowerCase();
            for (List<?> name : alternativeNames) {
                String value = String.valueOf(name.get(1)).toLowerCase();
                if (value.equals(wanted) || (value.startsWith("*.")
                        && wanted.indexOf('.') > 0 && wanted.substring(wanted.indexOf('.')).equals(value.substring(1)))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // unreadable names name nothing
        }
        return false;
    }

    private static boolean hasEVPolicy(X509Certificate certificate) {
        byte[] policies = certificate.getExtensionValue("2.5.29.32");
        for (int i = 0; policies != null && i + EV_POLICY.length <= policies.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(policies, i, i + EV_POLICY.length), EV_POLICY)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isStrong(PublicKey key) {
        if (key instanceof RSAPublicKey) {
            return ((RSAPublicKey) key).getModulus().bitLength() >= 2048;
        }
        return key instanceof ECPublicKey && ((ECPublicKey) key).getParams().getOrder().bitLength() >= 256;
    }

    private static boolean isWeakSignature(X509Certificate certificate) {
        String algorithm = certificate.getSigAlgName().toUpperCase();
        return algorithm.contains("MD5") || algorithm.contains("SHA1");
    }

    /** Each certificate verifies under the next one's key. */
    private static boolean isLinked(List<X509Certificate> chain) {
        try {
            for (int i = 0; i + 1 < chain.size(); i++) {
                chain.get(i).verify(chain.get(i + 1).getPublicKey());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String sha1(X509Certificate certificate) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
