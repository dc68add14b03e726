/*
 * Builds small per-book user-setting XML documents and turns each into an encrypted string. The
 * roots are empty markers, text markers and last-access elements, plus a single bookmark, the
 * reading position and the finished state. Each document is serialized without an XML declaration,
 * AES-encrypted with one fixed key string, and Base64-encoded. The parse methods run the chain
 * backwards: decrypt undoes Base64 and AES, the bytes are DOM-parsed, the root is found by tag
 * name, and the text of known children is copied into the caller's ContentValues under fixed keys.
 * Because encrypt and decrypt share the key string, the create and parse methods round-trip each
 * other's output.
 */
package jp.zensatec.ebireader.download;

import android.content.ContentValues;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

import lib.shared.util.crypto.AesCipher;
import lib.shared.util.crypto.Base64Codec;

/**
 * ユーザ設定（ブックマークなど）のXMLデータファイル
 */
public class BookConditionXml {

	/**
	 * マーカーXml作成
	 * 
	 * @return XMLデータ
	 */
	public static String createMarkers() throws GeneralSecurityException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ParserConfigurationException,
			TransformerException {
		String xmlStr = null;

		{
			// A fresh empty DOM is built on every call, and no state is kept between calls.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// create the XML document
			// <markers/>
			Element markers = doc.createElement("markers");

			// The document has no content until the root is appended, so this has to happen before
			// toXmlString.
			doc.appendChild(markers);

			xmlStr = toXmlString(doc);
			// Only the plain XML is logged, and only when AppConfig.debugLog is set; the caller
			// gets the encrypted form.
			if (AppConfig.debugLog) {
				Log.d("BookCondition", "createMarker=[" + xmlStr + "]");
			}
		}

		if (xmlStr != null) {
			// This replaces the readable XML with its encrypted Base64 form, so the readable text
			// never leaves the method.
			xmlStr = encrypt(xmlStr);
		}

		return xmlStr;
	}

	/**
	 * XML暗号化
	 */
	public static String encrypt(String data) throws GeneralSecurityException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		// AesCipher uses a fixed key string that decrypt must repeat; changing it in one place
		// leaves strings saved earlier unreadable by decrypt.
		byte[] encryptedData = AesCipher.encrypt(data.getBytes(), "<book-data-xml-key>");
		// Base64 turns the binary ciphertext into text so it can be kept as a String; decrypt
		// reverses this step first.
		String ret = Base64Codec.encode(encryptedData);

		return ret;
	}

	/**
	 * ブックマークXmlL作成
	 * 
	 * @return XMLデータ
	 */
	public static String createBookmark(String page_s, String page_to_b_s) throws GeneralSecurityException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ParserConfigurationException, TransformerException {
		String xmlStr = null;

		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// create the XML document
			// <bookmarks><bookmark>...</bookmark></bookmarks>
			Element bookmarks = doc.createElement("bookmarks");
			// Exactly one bookmark element is written, which matches parseBookmark reading only
			// the first child of bookmarks.
			Element bookmark = doc.createElement("bookmark");
			// page_s is stored as index, and parseBookmark reads it back into the bookMark key.
			bookmark.appendChild(createElementWithText(doc, "index", page_s));
			// Passing null gives an empty image element, because createElementWithText adds no
			// text node for null.
			bookmark.appendChild(createElementWithText(doc, "image", null));
			// parseBookmark reads this back into the bmP2B key.
			bookmark.appendChild(createElementWithText(doc, "pagetobookmark", page_to_b_s));
			bookmarks.appendChild(bookmark);

			doc.appendChild(bookmarks);

			xmlStr = toXmlString(doc);
			if (AppConfig.debugLog) {
				Log.d("BookCondition", "createBookmark=[" + xmlStr + "]");
			}
		}

		if (xmlStr != null) {
			xmlStr = encrypt(xmlStr);
		}

		return xmlStr;
	}

	/**
	 * 現在位置表示情報Xml作成
	 * 
	 * @param page_s
	 * @param page_to_b_s
	 * @param fontsize_s
	 * @return XMLデータ
	 */
	public static String createReadInfo(String page_s, String page_to_b_s, String fontsize_s) throws GeneralSecurityException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ParserConfigurationException, TransformerException {
		String xmlStr = null;

		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// create the XML document
			// <readinfo><page>...</page><pagetobookmark>...</pagetobookmark><fontsize>...</fontsize></readinfo>
			Element readinfo = doc.createElement("readinfo");

			// parseReadInfo reads these back as follows: page into currentPage, pagetobookmark
			// into currentP2B, and fontsize into fontSize.
			readinfo.appendChild(createElementWithText(doc, "page", page_s));
			readinfo.appendChild(createElementWithText(doc, "pagetobookmark", page_to_b_s));
			// A null fontsize_s gives an empty fontsize element; parseReadInfo then finds no first
			// child and puts no fontSize.
			readinfo.appendChild(createElementWithText(doc, "fontsize", fontsize_s));

			doc.appendChild(readinfo);

			xmlStr = toXmlString(doc);
			if (AppConfig.debugLog) {
				Log.d("BookCondition", "createReadInfo=[" + xmlStr + "]");
			}
		}

		if (xmlStr != null) {
			xmlStr = encrypt(xmlStr);
		}

		return xmlStr;
	}

	/**
	 * XMLドキュメントを文字列に変換
	 * 
	 * @param doc
	 * @return XMLデータ
	 */
	public static String toXmlString(Document doc) throws TransformerException {
		// The writer is declared outside try so that finally can close it even when transform
		// throws.
		StringWriter sw = null;

		try {
			sw = new StringWriter();
			// A new factory and transformer are created per call, so no transformer object is
			// shared between callers.
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			// Without this the output would start with an xml declaration; with it, the string
			// holds just the root element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

			// No indentation property is set, so no whitespace text nodes are added between
			// elements, which parseBookmark relies on.
			transformer.transform(new DOMSource(doc), new StreamResult(sw));
			// The return value is computed before finally runs, so closing the writer afterwards
			// does not change it.
			return sw.toString();
		} finally {
			BookRegistry.closeQuietly(sw);
		}
	}

	/**
	 * テキスト内容付き要素を生成
	 * 
	 * @return element
	 */
	private static Element createElementWithText(Document doc, String name, String text) {
		Element element = doc.createElement(name);

		// Null gives an empty element rather than the text "null". The parse methods then see no
		// first child and skip that key.
		if (text != null) {
			Text textNode = doc.createTextNode(text);

			element.appendChild(textNode);
		}

		return element;
	}

	/**
	 * 現在位置表示情報Xmlを解析
	 * 
	 * @param xmlStr
	 *            　XML
	 * @param values
	 *            　格納してほしい方
	 */
	public static void parseReadInfo(String xmlStr, ContentValues values) throws IOException, GeneralSecurityException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ParserConfigurationException, SAXException {
		// Null or empty input, or a null values, makes the method a no-op and values is left
		// untouched. Failures in decrypt or in parsing propagate as the declared exceptions.
		if (xmlStr != null && xmlStr.length() != 0 && values != null) {
			byte[] xmlData = decrypt(xmlStr);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xmlData));
			// Searches the whole document for readinfo; item(0) is null when there is none, which
			// the check below handles.
			Node root = doc.getElementsByTagName("readinfo").item(0);

			if (root != null) {
				// <readinfo><page/>...</readinfo>
				NodeList info = root.getChildNodes();

				// All direct children are walked, and tag names compare case-insensitively. Any
				// node that matches none of the three names is ignored, and a repeated tag
				// overwrites the earlier value.
				for (int i = 0; i < info.getLength(); i++) {
					Node node = info.item(i);
					String tagName = node.getNodeName();

					if ("page".equalsIgnoreCase(tagName)) {
						// The first child is the text node holding the value. An empty element has
						// none, so its key is not put and any earlier value in values stays.
						Node data = node.getFirstChild();

						if (data != null) {
							String value = data.getNodeValue();

							values.put("currentPage", value);
						}
					} else if ("pagetobookmark".equalsIgnoreCase(tagName)) {
						Node data = node.getFirstChild();

						if (data != null) {
							String value = data.getNodeValue();

							values.put("currentP2B", value);
						}
					} else if ("fontsize".equalsIgnoreCase(tagName)) {
						Node data = node.getFirstChild();

						if (data != null) {
							String value = data.getNodeValue();

							values.put("fontSize", value);
						}
					}
				}

				if (AppConfig.debugLog) {
					Log.d("BookCondition", "parseReadInfo=[" + values + "]");
				}
			}
		}
	}

	/**
	 * テキストマーカーXml作成
	 * 
	 * @return XMLデータ
	 */
	public static String createTextMarkers() throws GeneralSecurityException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ParserConfigurationException,
			TransformerException {
		String xmlStr = null;

		{
			// Same steps as createMarkers, with textmarkers as the root.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// create the XML document
			// <textmarkers/>
			Element markers = doc.createElement("textmarkers");

			doc.appendChild(markers);

			xmlStr = toXmlString(doc);
			if (AppConfig.debugLog) {
				Log.d("BookCondition", "createTextMarker=[" + xmlStr + "]");
			}
		}

		if (xmlStr != null) {
			xmlStr = encrypt(xmlStr);
		}

		return xmlStr;
	}

	/**
	 * 読了情報Xml作成
	 * 
	 * @param isFinish
	 * @param finishDate_s
	 * @return XMLデータ
	 */
	public static String createReadFinish(String isFinish, String finishDate_s) throws GeneralSecurityException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ParserConfigurationException, TransformerException {
		String xmlStr = null;

		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// create the XML document
			// <readendinfo><readfinish>...</readfinish><finishdate>...</finishdate></readendinfo>
			Element readendinfo = doc.createElement("readendinfo");

			// isFinish is written verbatim; parseReadEnd treats only true or yes, in any case, as
			// finished.
			readendinfo.appendChild(createElementWithText(doc, "readfinish", isFinish));
			readendinfo.appendChild(createElementWithText(doc, "finishdate", finishDate_s));

			doc.appendChild(readendinfo);

			xmlStr = toXmlString(doc);
			if (AppConfig.debugLog) {
				Log.d("BookCondition", "createReadFinish=[" + xmlStr + "]");
			}
		}

		if (xmlStr != null) {
			xmlStr = encrypt(xmlStr);
		}

		return xmlStr;
	}

	/**
	 * ブックマーク取得
	 * 
	 * @param xmlStr
	 * @param values
	 */
	public static void parseBookmark(String xmlStr, ContentValues values) throws IOException, GeneralSecurityException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ParserConfigurationException, SAXException {
		if (xmlStr != null && xmlStr.length() != 0 && values != null) {
			byte[] xmlData = decrypt(xmlStr);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xmlData));
			// Only the first bookmarks element in the document is used.
			Node root = doc.getElementsByTagName("bookmarks").item(0);

			if (root != null) {
				// The first child is taken as the bookmark element; createBookmark writes exactly
				// one with no surrounding whitespace.
				Node bookmarks = root.getFirstChild();

				if (bookmarks != null) {
					// <bookmark><index>...</index>..</bookmark>
					NodeList info = bookmarks.getChildNodes();

					for (int i = 0; i < info.getLength(); i++) {
						Node node = info.item(i);
						String tagName = node.getNodeName();

						// index maps to bookMark and pagetobookmark to bmP2B; an empty element
						// puts nothing.
						if ("index".equalsIgnoreCase(tagName)) {
							Node data = node.getFirstChild();

							if (data != null) {
								String value = data.getNodeValue();

								values.put("bookMark", value);
							}
						} else if ("pagetobookmark".equalsIgnoreCase(tagName)) {
							Node data = node.getFirstChild();

							if (data != null) {
								String value = data.getNodeValue();

								values.put("bmP2B", value);
							}
						} else if ("image".equalsIgnoreCase(tagName)) {
							Node data = node.getFirstChild();

							if (data != null) {
								// 画像の値は読み取るだけで保存しない
								data.getNodeValue();
							}
						}
					}

					if (AppConfig.debugLog) {
						Log.d("BookCondition", "parseBookmark=[" + values + "]");
					}
				}
			}
		}
	}

	/**
	 * XML復号
	 */
	public static byte[] decrypt(String encryptedData) throws IOException, GeneralSecurityException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Reverses encrypt: Base64 is decoded first, then AES runs with the same key string,
		// giving the plain XML bytes for the parser.
		byte[] data = Base64Codec.decode(encryptedData);
		byte[] decryptedData = AesCipher.decrypt(data, "<book-data-xml-key>");

		return decryptedData;
	}

	/**
	 * ラストアクセスXml作成
	 * 
	 * @return XMLデータ
	 */
	public static String createLastAccess() throws GeneralSecurityException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ParserConfigurationException,
			TransformerException {
		String xmlStr = null;

		{
			// Same steps as createMarkers, with lastaccess as the root; the result carries nothing
			// beyond the empty element.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// create the XML document
			// <lastaccess/>
			Element lastaccess = doc.createElement("lastaccess");

			doc.appendChild(lastaccess);

			xmlStr = toXmlString(doc);
			if (AppConfig.debugLog) {
				Log.d("BookCondition", "createLastAccess=[" + xmlStr + "]");
			}
		}

		if (xmlStr != null) {
			xmlStr = encrypt(xmlStr);
		}

		return xmlStr;
	}

	/**
	 * 既読取得
	 * 
	 * @param xmlStr
	 * @param values
	 */
	public static void parseReadEnd(String xmlStr, ContentValues values) throws IOException, GeneralSecurityException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ParserConfigurationException, SAXException {
		if (xmlStr != null && xmlStr.length() != 0 && values != null) {
			byte[] xmlData = decrypt(xmlStr);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xmlData));
			Node root = doc.getElementsByTagName("readendinfo").item(0);

			if (root != null) {
				// <readendinfo><readfinish/><finishdate/></readendinfo>
				NodeList info = root.getChildNodes();
				// Both start null, so a missing element leaves them null and readDate is not set.
				String readfinish = null;
				String finishdate = null;

				for (int i = 0; i < info.getLength(); i++) {
					Node node = info.item(i);
					String tagName = node.getNodeName();

					if ("readfinish".equalsIgnoreCase(tagName)) {
						Node data = node.getFirstChild();

						if (data != null) {
							readfinish = data.getNodeValue();
						}
					} else if ("finishdate".equalsIgnoreCase(tagName)) {
						Node data = node.getFirstChild();

						if (data != null) {
							finishdate = data.getNodeValue();
						}
					}
				}

				// readDate is stored only when readfinish is true or yes in any case and
				// finishdate is non-empty. For example, TRUE with an empty date puts nothing, and
				// false ignores the date. An earlier readDate in values is never removed.
				if ("true".equalsIgnoreCase(readfinish) || "yes".equalsIgnoreCase(readfinish)) {
					if (finishdate != null && finishdate.length() > 0) {
						values.put("readDate", finishdate);
					}
				}

				if (AppConfig.debugLog) {
					Log.d("BookCondition", "parseReadEnd=[" + values + "]");
				}
			}
		}
	}

}
