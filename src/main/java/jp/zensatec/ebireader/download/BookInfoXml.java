/*
 * Converts a book's stored viewing state between an encrypted, Base64-encoded XML document and
 * Android ContentValues. parseBookInfo decodes and decrypts the text, walks the children of each
 * viewer element and copies bookmark, page, font size, page-to-bookmark and read-finish values
 * into ContentValues. updateBookInfo decodes the same kind of text, or starts from a blank
 * template, and rewrites those elements in the DOM. It then serializes the DOM with
 * BookConditionXml.toXmlString and encrypts and encodes it again with the same key, so its output
 * can be fed back into parseBookInfo. Neither method keeps state between calls.
 */
package jp.zensatec.ebireader.download;

import android.content.ContentValues;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lib.shared.util.crypto.AesCipher;
import lib.shared.util.crypto.Base64Codec;

public class BookInfoXml {

	/**
	 * Returns null when Base64 decoding or decryption throws or yields null. Once decryption
	 * succeeds, an XML parse error is only logged, and the values gathered up to that point are
	 * returned, possibly none. Keys written are bookMark, bmP2B, currentPage, fontSize,
	 * currentP2B, readMark and readDate. An element that is missing or has no child node leaves
	 * its key absent. Tags match case-insensitively, and when a tag repeats or several viewer
	 * elements exist, the last value read wins because put replaces the earlier entry.
	 */
	public static ContentValues parseBookInfo(byte[] bytes, boolean debug){
    	
		ContentValues values = new ContentValues();

		byte[] desres = null;
		try{
			// The bytes become text through the platform default charset before Base64 decoding.
			byte[] b64data = Base64Codec.decode(new String(bytes));
			desres = AesCipher.decrypt(b64data,"bookdataxmlkey");		
			if (debug) Log.d("EBIXMLBookInfo","DES Decrypted:["+new String(desres)+"]");
    	} catch (Exception e){
    		return null;
    	}
		if (desres == null) return null;
		
		try{
              DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
              DocumentBuilder builder = factory.newDocumentBuilder();
              ByteArrayInputStream stream = new ByteArrayInputStream(desres);
              Document dom = builder.parse(stream);
              NodeList root = dom.getElementsByTagName("viewer");
              if (debug) Log.d("EBIXMLBookInfo","root length="+root.getLength());
              // Set by readfinish and read by finishdate in the same pass over the children. A
              // finish date is therefore kept only when a readfinish holding true comes before
              // finishdate in document order.
              Boolean readfinish = false;
              for(int i = 0; i < root.getLength(); i++) {
            	    Node node = root.item(i);
            	    NodeList child = node.getChildNodes();
            	    if (debug) Log.d("EBIXMLBookInfo","child length="+child.getLength());
            	    // Only direct children of viewer are examined. Every if below compares the
            	    // same tag, so at most one branch runs per child.
            	    for(int j = 0; j < child.getLength(); j++) {
            	        node = child.item(j);
            	        String tag = node.getNodeName();
            	        if ("bookmarks".equalsIgnoreCase(tag)){
            	        	NodeList bms = node.getChildNodes();
            	    		if (debug) Log.d("EBIXMLBookInfo","node len="+bms.getLength());
            	    		// The bookmark element is usually preceded by a whitespace text node
        	                Node bm1 = bms.item(1);
        	                // item(1) is the second child node. The first child is used only when
        	                // bookmarks has fewer than two children, so with several bookmark
        	                // elements only that one child is read.
        	                if (bm1 == null) bm1 = bms.item(0);
            	    		if (bm1 != null){
            	    			NodeList child2 = bm1.getChildNodes();
            	    			// index and pagetobookmark inside the bookmark go to bookMark and
            	    			// bmP2B. These are separate from the top-level pagetobookmark,
            	    			// which is stored as currentP2B.
            	    			for(int k = 0; k < child2.getLength(); k++) {
            	    				node = child2.item(k);
            	    				String tag2 = node.getNodeName();
            	    				if ("index".equalsIgnoreCase(tag2)){
                	    		        // The first child is the element's text node. An empty
                	    		        // element such as the template's <index /> has none and is
                	    		        // skipped.
                	    		        Node text = node.getFirstChild();
            	    				    if (text != null){
                	    				    String msg = text.getNodeValue();
                	    				    if (debug) Log.d("EBIXMLBookInfo","index="+msg);
                	    				    values.put("bookMark", msg);
            	    				    }
            	    				}
            	    				if ("pagetobookmark".equalsIgnoreCase(tag2)){
                	    		        Node text = node.getFirstChild();
            	    				    if (text != null){
                	    				    String msg = text.getNodeValue();
                	    				    if (debug) Log.d("EBIXMLBookInfo","bm_p2b="+msg);
                	    				    values.put("bmP2B", msg);
            	    				    }
            	    				}
            	    			}
            	    		}else{
            	    			if (debug) Log.d("EBIXMLBookInfo","no bookmark tag");
            	    		}
            	        }
            	        if ("page".equalsIgnoreCase(tag)){
            	    		Node text = node.getFirstChild();
        				    if (text != null){
            	    			String msg = text.getNodeValue();
            	    			if (debug) Log.d("EBIXMLBookInfo","currentpage="+msg);
    	    				    values.put("currentPage", msg);
        				    }
            	        }
            	        if ("fontsize".equalsIgnoreCase(tag)){
            	    		Node text = node.getFirstChild();
        				    if (text != null){
            	    			String msg = text.getNodeValue();
            	    			if (debug) Log.d("EBIXMLBookInfo","fontsize="+msg);
    							values.put("fontSize", msg);
        				    }
            	        }
            	        if ("pagetobookmark".equalsIgnoreCase(tag)){
            	    		Node text = node.getFirstChild();
        				    if (text != null){
            	    			String msg = text.getNodeValue();
            	    			if (debug) Log.d("EBIXMLBookInfo","currentP2B="+msg);
                	    		values.put("currentP2B", msg);
        				    }
            	        	
            	        }
            	        if ("readfinish".equalsIgnoreCase(tag)){
            	    		Node text = node.getFirstChild();
            	    		if (text != null){
            	    			String msg = text.getNodeValue();
            	    			if (debug) Log.d("EBIXMLBookInfo","finish="+msg);
            	    			// Only the exact lowercase text true counts as finished; any other
            	    			// text, including TRUE, stores readMark 0, while an empty element
            	    			// stores nothing. readMark is an Integer, whereas every other key
            	    			// holds the raw text.
            	    			if ("true".equals(msg)){
            	    				readfinish = true;
            	    				values.put("readMark", 1);
            	    			}else{
            	    				values.put("readMark", 0);
            	    			}
            	    		}
            	        }
            	        if ("finishdate".equalsIgnoreCase(tag)){
            	        	if (node.getFirstChild() != null){
            	    			String msg = node.getFirstChild().getNodeValue();
            	    			// The finish date only counts when the book is marked as read
                	    		if (readfinish==true && msg.length() > 8){
                	    			if (debug) Log.d("EBIXMLBookInfo","finishdate="+msg);
                	    			values.put("readDate", msg);
                	    		}
                	    	}
            	    		
            	        }
            	    }
            	}
        }catch(Exception e){
             // Parse errors are swallowed, so the return value alone does not tell a partial
             // result from a complete one.
             if (debug) e.printStackTrace();
        }		
    	return values;
	}
	/**
	 * Returns the updated condition, encrypted and Base64-encoded, or null if parsing,
	 * serialization or encryption throws. A null orig_xml, or one that fails to decode or decrypt,
	 * is replaced by the blank template, so its earlier fields are not carried over. index, page,
	 * readfinish and finishdate are rewritten on every call. upload_set also rewrites the
	 * bookmark's pagetobookmark (from bp2b), the top-level pagetobookmark (from p2b) and fontsize,
	 * creating any that are missing.
	 */
	public static String updateBookInfo(String orig_xml, String page,
			String index, boolean finish, String finish_date,
			int finish_num, String fontsize, String p2b, String bp2b, boolean upload_set, boolean debug){
		String newCondition = null;
		String encrypted = null;
		byte[] xmlBytes = null;
		byte[] inputdata = null;
		byte[] desres = null;
		if (orig_xml != null){
			try{
				byte[] b64data = Base64Codec.decode(orig_xml);
				desres = AesCipher.decrypt(b64data,"bookdataxmlkey");		
	    	} catch (Exception e){
	    		if (debug) e.printStackTrace();
	    	}
		}
		if (debug) Log.d("EBIXMLBookInfo","changeBookData: UPLOADER");
		if (debug) Log.d("EBIXMLBookInfo","currentPage="+page+",index="+index+",finish="+finish+",finishDate="+finish_date+",finishNum="+finish_num);
		try{
			
	    	if (desres == null){
	    		// Empty viewer condition used when there is no stored one to update
				String xml = "";
				xml += "<?xml version=\"1.0\"?>\n";
				xml += "<viewer>\n";
				xml += "  <bookmarks>\n";
				xml += "    <bookmark>\n";
				xml += "      <index />\n";
				xml += "      <image />\n";
				xml += "      <type />\n";
				xml += "    </bookmark>\n";
				xml += "  </bookmarks>\n";
				xml += "  <markers />\n";
				xml += "  <readfinish></readfinish>\n";
				xml += "  <pickersize></pickersize>\n";
				xml += "  <viewstyle></viewstyle>\n";
				xml += "  <page></page>\n";
				xml += "  <zoom></zoom>\n";
				xml += "  <left></left>\n";
				xml += "  <top></top>\n";
				xml += "  <width></width>\n";
				xml += "  <height></height>\n";
				xml += "  <winstate></winstate>\n";
				xml += "  <lastaccess />\n";
				xml += "  <maxformwinstate></maxformwinstate>\n";
				xml += "  <finishdate></finishdate>\n";
				xml += "  <finishnumber></finishnumber>\n";
				xml += "  <baloondisplaymode></baloondisplaymode>\n";
				xml += "</viewer>\n";
				xmlBytes = xml.getBytes();

	    	} else {
	    		xmlBytes = desres;
	    	}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	        DocumentBuilder builder = factory.newDocumentBuilder();
	        
	        ByteArrayInputStream stream = new ByteArrayInputStream(xmlBytes);
	        Document dom = builder.parse(stream);
	
	        NodeList root = dom.getElementsByTagName("viewer");
	        for(int i = 0; i < root.getLength(); i++) {
	    	    Node viewer = root.item(i);
	    	    NodeList child = viewer.getChildNodes();
	    	    // Reset for each viewer, so the missing-element checks after the inner loop apply
	    	    // per viewer.
	    	    boolean p2bfound = false;
	    	    boolean fontsizefound = false;
	    	    for(int j = 0; j < child.getLength(); j++) {
	    	        Node node = child.item(j);
	    	        String tag = node.getNodeName();
	    	        if ("bookmarks".equalsIgnoreCase(tag)){
	    	        	NodeList bms = node.getChildNodes();
		                // Picks the bookmark node the same way parseBookInfo does.
		                Node bm1 = bms.item(1);
		                if (bm1 == null) bm1 = bms.item(0);
	        			if (bm1 != null){
	        				NodeList child2 = bm1.getChildNodes();
	        				boolean bpfound = false;
	    	    			for(int k = 0; k < child2.getLength(); k++) {
	    	    				Node node2 = child2.item(k);
	    	    				String tag2 = node2.getNodeName();
	    	    			
	    	    				if ("index".equalsIgnoreCase(tag2)){
	    	    					Node text = node2.getFirstChild();
	    	    					if (text != null){
	    	    						// A null index is written as -1. An empty element has no
	    	    						// text node, so a new text node is appended instead of
	    	    						// calling setNodeValue.
	    	    						text.setNodeValue((index != null)?index:"-1");
	    	    					}else{
	    	    						Node child3 = dom.createTextNode((index != null)?index:"-1");
	    	    						node2.appendChild(child3);
	    	    					}
	    	    				}
	    	    				
	    	    				if (upload_set && "pagetobookmark".equalsIgnoreCase(tag2)){
    	    						Node text = node2.getFirstChild();
    	    						if (text != null){
    	    							text.setNodeValue((bp2b != null)?bp2b:"-1");
    	    						}else{
        	    						Node child3 = dom.createTextNode((bp2b != null)?bp2b:"-1");
        	    						node2.appendChild(child3);
    	    						}
    	    						bpfound = true;
    	    					}
	    	    			}
	        				// When upload_set is true and the bookmark had no pagetobookmark
	        				// child, one is appended at its end. The template bookmark has none,
	        				// so a fresh document always gains it in that case.
	        				if (upload_set && bpfound==false){
	    	    				Element pnode = dom.createElement("pagetobookmark");
	    	    				pnode.appendChild(dom.createTextNode((bp2b != null)?bp2b:"-1"));
	    	    				bm1.appendChild(pnode);
	        				}
	        			}else{
	        				if (debug) Log.d("EBIXMLBookInfo","no bookmark tag");
	        			}
	    	        }
	    	        if ("page".equalsIgnoreCase(tag)){
		                Node text = node.getFirstChild();
						if (text != null){
							text.setNodeValue((page != null)?page:"");
	    				}else{
    						node.appendChild(dom.createTextNode((page != null)?page:""));
	    				}
	    	        }
	    	        if ("readfinish".equalsIgnoreCase(tag)){
		                Node text = node.getFirstChild();
	    	        	// Written as true or false, which parseBookInfo maps to readMark 1 or 0.
	    	        	String val = (finish)?"true":"false";
	    				if (text != null){
	    					text.setNodeValue(val);
	    				}else{
    						node.appendChild(dom.createTextNode(val));
	    				}
	    	        }
	    	        if ("finishdate".equalsIgnoreCase(tag)){
		                Node text = node.getFirstChild();
		                // An unfinished book has its finish date cleared to an empty string.
		                String date = "";
		                if (finish){
			                // A null date, or one of two characters or fewer, is replaced by
			                // today's date in yyyy/MM/dd form.
			                if (finish_date == null || finish_date.length() <= 2){
				                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				       		// country is fixed to original here, so the UTC branch below always
				       		// runs.
				       		String country = "original";
				       		// Today's date is taken in UTC except for the indonesia build
				    		if (!"indonesia".equalsIgnoreCase(country)){
				    			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				    		};
			                	finish_date = sdf.format(new Date());
			                }
		                	// Dashes become slashes, so a supplied dash-separated value ends up in
		                	// the same form as the generated one; for example "12-34" becomes
		                	// "12/34".
		                	date = finish_date.replaceAll("-", "/");
		                }
						if (text != null){
							text.setNodeValue(date);
	    				}else{
    						node.appendChild(dom.createTextNode(date));
	    				}
	    	        }
	    	        // Without upload_set, the top-level pagetobookmark and fontsize keep their
	    	        // existing text.
	    	        if (upload_set){
		    	        if ("pagetobookmark".equalsIgnoreCase(tag)){
	    	    			Node text = node.getFirstChild();
			                String msg = (p2b != null)?p2b:"";
		    				if (text != null){
		    					text.setNodeValue(msg);
		    				}else{
	    						node.appendChild(dom.createTextNode(msg));
		    				}
	    					p2bfound = true;
		    	        }
		    	        if ("fontsize".equalsIgnoreCase(tag)){
	    	    			Node text = node.getFirstChild();
			                String msg = (fontsize != null)?fontsize:"";
		    				if (text != null){
		    					text.setNodeValue(msg);
		    				}else{
	    						node.appendChild(dom.createTextNode(msg));
		    				}
		    				fontsizefound = true;
		    	        }
	    	        }
	    	    }
	    	    // Missing top-level elements are appended at the end of viewer. A null value
	    	    // becomes an empty string here, unlike the -1 used inside the bookmark.
	    	    if (upload_set){
		    		if (p2bfound==false){
	    				Element pnode = dom.createElement("pagetobookmark");
	    				pnode.appendChild(dom.createTextNode((p2b != null)?p2b:""));
 	    				viewer.appendChild(pnode);
		    		}
		    		if (fontsizefound==false){
	    				Element fnode = dom.createElement("fontsize");
	    				fnode.appendChild(dom.createTextNode((fontsize != null)?fontsize:""));
	    				viewer.appendChild(fnode);
		    		}
	    	    }
	        }
	        // The whole document is serialized, including elements this method never touches, so
	        // other fields of a stored condition survive the update.
	        newCondition = BookConditionXml.toXmlString(dom);
		}catch(Exception e){
			if (debug)  e.printStackTrace();
		}
		if (debug){
			if (newCondition != null){
				Log.d("EBIXMLBookInfo","newCondition=["+newCondition+"]");
			}
		}
		
		if (newCondition != null){
			inputdata = newCondition.getBytes();
		}
		if (inputdata != null){
			try {
				// Uses the same key and Base64 step as parseBookInfo, so the result can be parsed
				// back by it. An encryption error leaves encrypted null.
				byte[] encryptedData = AesCipher.encrypt(inputdata, "bookdataxmlkey");
				encrypted = Base64Codec.encode(encryptedData);
				if (debug) Log.d("EBIXMLBookInfo","encrypted=["+encrypted+"]");
			} catch (Exception e1) {
				if (debug) e1.printStackTrace();
			}
		}
		return encrypted;
	}

}
