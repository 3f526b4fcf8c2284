// Stand-in for the Stormpath REST service: in memory, on 127.0.0.1, only the calls the plug-in makes.
package stormpath;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class StormpathServer {

	private final ObjectMapper json = new ObjectMapper();
	private int lastId;
	public final String baseUrl;
	public final String applicationHref;
	public final Map<String, Map<String, Object>> resources = new LinkedHashMap<>();
	public final List<String> resetMails = new ArrayList<>();

	public StormpathServer(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
		Object tenant = create("tenants", Map.of()).get("href");
		applicationHref = baseUrl + "/applications/" + (lastId + 1);
		create("applications", Map.of("name", "Application", "tenant", link(tenant), "accounts", link(applicationHref + "/accounts"),
				"passwordResetTokens", link(applicationHref + "/passwordResetTokens")));
		server.createContext("/v1/", this::reply);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		StormpathServer stormpath = new StormpathServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("Application href: " + stormpath.applicationHref + "\nBase URL: " + stormpath.baseUrl);
	}

	/**
	 * Requests are served without checking any credentials, unlike the Stormpath service, which
	 * requires the client's API key on every request.
	 */
	private void reply(HttpExchange exchange) throws IOException {
		String href = baseUrl + exchange.getRequestURI().getPath().substring(3);
		String parent = href.substring(0, href.lastIndexOf('/'));
		String collection = href.substring(parent.length() + 1);
		Map<String, Object> result = resources.get(href);
		// A DELETE is answered like a GET and removes nothing, whereas the Stormpath service
		// deletes the resource.
		Map<String, Object> body = exchange.getRequestMethod().equals("POST") ? json.readValue(exchange.getRequestBody(), Map.class) : null;
		if (href.equals(applicationHref + "/accounts")) {
			// The account search reads only the email query parameter, while the Stormpath service
			// also filters on other account fields such as username.
			String email = exchange.getRequestURI().getQuery().replaceFirst(".*email=([^&]*).*", "$1");
			result = Map.of("items", accounts(email).map(this::shown).toList());
		} else if (href.equals(applicationHref + "/loginAttempts")) {
			String[] usernamePassword = new String(Base64.getDecoder().decode((String) body.get("value")), StandardCharsets.UTF_8).split(":", 2);
			result = accounts(usernamePassword[0]).filter(a -> a.get("password").equals(usernamePassword[1]) && a.get("status").equals("ENABLED"))
					.findFirst().map(a -> Map.<String, Object>of("account", link(a.get("href")))).orElse(error(400, 7100, "Invalid username or password."));
		} else if (href.equals(applicationHref + "/passwordResetTokens")) {
			String email = (String) body.get("email");
			result = accounts(email).findFirst().map(a -> {
				// No mail is sent here: the address is printed and added to resetMails, whereas
				// the Stormpath service emails the account a reset link.
				System.out.println("Password reset mail sent to " + email);
				resetMails.add(email);
				return create(collection, Map.of("email", email, "account", link(a.get("href"))));
			}).orElse(error(400, 2016, "The email address is unknown."));
		} else if (body != null && (parent.equals(baseUrl) || resources.containsKey(parent))) {
			result = create(collection, body);
			if (!parent.equals(baseUrl)) {
				result.put("directory", link(parent));
			}
			if (collection.equals("directories")) {
				result.putAll(Map.of("accounts", link(result.get("href") + "/accounts"), "groups", link(result.get("href") + "/groups")));
			} else if (collection.equals("accounts")) {
				result.put("customData", link(result.get("href") + "/customData"));
			}
		} else if (body != null && result != null) {
			result.putAll(body);
		}
		result = result != null ? result : error(404, 404, "The requested resource does not exist.");
		byte[] bytes = json.writeValueAsBytes(shown(result));
		exchange.sendResponseHeaders(result.containsKey("code") ? (Integer) result.get("status") : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private Map<String, Object> create(String collection, Map<String, Object> body) {
		Map<String, Object> resource = new LinkedHashMap<>(body);
		resource.put("href", baseUrl + "/" + collection + "/" + ++lastId);
		resources.put((String) resource.get("href"), resource);
		return resource;
	}

	/** The accounts with this email or username in the directories mapped to the application. */
	private Stream<Map<String, Object>> accounts(String emailOrUsername) {
		List<Object> stores = resources.values().stream().filter(r -> r.containsKey("accountStore")).map(r -> href(r.get("accountStore"))).toList();
		return resources.values().stream().filter(r -> r.containsKey("customData") && stores.contains(href(r.get("directory")))
				&& (emailOrUsername.equalsIgnoreCase((String) r.get("email")) || emailOrUsername.equals(r.get("username"))));
	}

	private Map<String, Object> shown(Map<String, Object> resource) {
		Map<String, Object> shown = new LinkedHashMap<>(resource);
		shown.remove("password");
		return shown;
	}

	private static Map<String, Object> link(Object href) {
		return Map.of("href", href);
	}

	private static Object href(Object link) {
		return ((Map<?, ?>) link).get("href");
	}

	private static Map<String, Object> error(int status, int code, String message) {
		return Map.of("status", status, "code", code, "message", message, "developerMessage", message, "moreInfo", "");
	}
}
