/*
 * Wraps one Apache HttpClient request in a client of its own. The constructors only build the
 * request: a POST with a URL-encoded form, a GET with the parameters added to its query, or a
 * multipart POST from FormPart objects. The first execute sends it and caches the response, and
 * the other accessors reuse that response. openStream and getReader throw for status codes of 300
 * or more. release shuts down this client's connection manager.
 */
package lib.shared.util.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

import lib.shared.util.http.multipart.parts.FormPart;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * One HTTP request and its client: built with the URL and the form data, sent on the first
 * execute(), getResponse(), getReader() or openStream(); release() closes the connection.
 */
public class HttpRequest extends DefaultHttpClient {
	private final String url;
	private final HttpUriRequest request;
	private final boolean log;
	private HttpResponse response;

	public HttpRequest(String url, HttpMethod method, List<NameValuePair> params, boolean log) {
		this.url = url;
		this.log = log;
		if (method == HttpMethod.POST) {
			HttpPost post = new HttpPost(url);
			if (params != null) {
				try {
					// A POST with null params is sent with no body.
					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
			request = post;
		} else if (params != null && !params.isEmpty()) {
			request = new HttpGet(url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8"));
		} else {
			request = new HttpGet(url);
		}
	}

	public HttpRequest(String url, final FormPart[] parts, boolean log) {
		this.url = url;
		this.log = log;
		// A random boundary is made for each request and is also put in the Content-Type header
		// below.
		final String boundary = UUID.randomUUID().toString();
		// This writer runs when the entity is sent, not here, so the parts are read at send time.
		EntityTemplate entity = new EntityTemplate(out -> {
			for (FormPart part : parts) {
				// Each part is framed by "--boundary" and CRLF before it and a CRLF after it. A
				// final "--boundary--" closes the body.
				out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
				part.writeTo(out);
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		});
		entity.setContentType("multipart/form-data; boundary=" + boundary);
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		request = post;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Sends the request once; later calls return the same response.
	 */
	public HttpResponse execute() throws IOException {
		// The request is sent only while no response is cached, so repeated calls never send it
		// twice.
		if (response == null) {
			if (log) Log.d("HttpRequest", request.getMethod() + " " + url);
			response = execute(request);
			if (log) Log.d("HttpRequest", "status " + response.getStatusLine());
		}
		return response;
	}

	public HttpResponse getResponse() throws IOException {
		return execute();
	}

	/**
	 * The body of a successful reply; an HTTP error status throws HttpResponseException.
	 */
	public InputStream openStream() throws IOException {
		HttpResponse res = execute();
		int code = res.getStatusLine().getStatusCode();
		// Any code of 300 or more, for example 404, throws with the server's reason phrase before
		// the body is opened.
		if (code >= 300) {
			throw new HttpResponseException(code, res.getStatusLine().getReasonPhrase());
		}
		return res.getEntity().getContent();
	}

	public BufferedReader getReader() throws IOException {
		InputStream in = openStream();
		// openStream has already called execute, so response is set here.
		HttpEntity entity = response.getEntity();
		Charset charset = ContentType.getOrDefault(entity).getCharset();
		// Uses the charset from the Content-Type header, for example "text/html;
		// charset=Shift_JIS", and falls back to UTF-8 when it names none.
		return new BufferedReader(new InputStreamReader(in, charset != null ? charset : Charset.forName("UTF-8")));
	}

	public void release() {
		getConnectionManager().shutdown();
	}
}
