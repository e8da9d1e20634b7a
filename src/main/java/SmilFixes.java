import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Aligns timing between neighbouring audio clips of one source, then strips every other audio
 * attribute.
 */
public class SmilFixes {

	static String srcAttr="src";				// kept audio attribute: clip source
	static String clipBeginAttr="clipBegin";	// kept audio attribute: clip start
	static String clipEndAttr="clipEnd";		// kept audio attribute: clip end
	
	
	// time discrepancy fix <- clip end (first) and clip Begin (second)
	public static void fixSmilTimings(File smil) throws Exception{		
		String charac = "UTF-8";								// character set
		Document doc = Utils.getFileAsDocument(smil, charac);	// open file as jSoup Document
		if(doc!=null){
			// 1. Pick up all the audio tag in the document 
			Elements audio = doc.select("audio");
			int dispFlag=0;
			// 2. start traversing through the Elements of audio and check for
			// the value of (first) "clipEnd" with that of (second) "clipBegin" 
			for(int i=0;i<audio.size();i++){
				Element currEle = audio.get(i);
				// The last element has no successor; it is only ever compared as the next one.
				if(i<audio.size()-1){
					Element nextEle = audio.get(i+1);
					
					String currAudio = currEle.attr(srcAttr);	// get 'src' attribute of first element
					String nextAudio = nextEle.attr(srcAttr);	// get 'src' attribute of next element
					
					// Only adjacent pairs with the same src are compared; clipEnd "5.2s" followed
					// by clipBegin "5.0s" sets that clipBegin to "5.2s".
					if(currAudio.equals(nextAudio)){
						String endTime = currEle.attr(clipEndAttr);	// get 'clipEnd' attribute of first element
						String startTime = nextEle.attr(clipBeginAttr);// get 'clipBegin' attribute of second element
						if(!endTime.equals(startTime)){
							if(dispFlag==0){
								dispFlag=1;
								System.out.println("File: "+smil);
							}
							System.out.println("\t   Error Fixed: Timing mismatch in: "+nextEle);
							nextEle.attr(clipBeginAttr, endTime);
						}
					}
				}
			}
			String smilStr = doc.toString();
			// Reparsed with the XML parser, which keeps the attribute names' case.
			smilStr = removeExtraAttributes(smilStr,smil.getCanonicalPath());
			// Writes any lowercase clipbegin and clipend names in camelCase.
			smilStr = smilStr.replace("clipend=", "clipEnd="); 				// handling the case sensitivity of .lowerCase for CLipEnd and ClipBegin
			smilStr = smilStr.replace("clipbegin=", "clipBegin=");			// handling the case sensitivity of .lowerCase for CLipEnd and ClipBegin
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(smil),"UTF-8"));
			out.write(smilStr);
			out.close();
		}
		else
			return;		
	}
	/*
	 * Removing "custom attributes" of audio element with lower case. 
	 * Using Jsoup.parser if "htmlParser" is used by default it has been
	 * observed that lower case is applied for all the elements. So to prevent
	 * that, xmlParser is used */
	
	public static String removeExtraAttributes(String smilStr, String smilPath) throws Exception{		
		int dispFlag=0;		
		Document doc = Jsoup.parse(smilStr, "", Parser.xmlParser());
		// Pretty printing is off, so the layout stays as parsed.
		doc.outputSettings().prettyPrint(false);
		Elements ele = doc.select("audio");									// selecting all the 'audio' elements
		Iterator<Element> itr =ele.iterator();
		while(itr.hasNext()){
			Element element = itr.next();
			Iterator<Attribute> attrItr = element.attributes().asList().iterator();	// iterator through the attributes
			while(attrItr.hasNext()){
				Attribute attribute = attrItr.next();			
				String attr = attribute.getKey();							// return the key
				
				// based on the attributes matching, remove the attribute
				if(!attr.equalsIgnoreCase(srcAttr) && !attr.equalsIgnoreCase(clipBeginAttr) && !attr.equalsIgnoreCase(clipEndAttr)){
					if(dispFlag==0){
						dispFlag=1;
						System.out.println("File: "+smilPath);
					}
					element.removeAttr(attr);
					System.out.println("\t   Error Fixed: Attribute removed: "+attr);
				}
			}
		}
		return doc.toString();									// return the whole document as string 
	}
}
