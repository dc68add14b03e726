/*
 * The two request kinds that HttpRequest can build: GET and POST.
 */
package lib.shared.util.http;

public enum HttpMethod {
	GET, POST
}
