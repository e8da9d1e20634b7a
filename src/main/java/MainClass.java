import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Walks a directory tree, collects content.opf, CSS and SMIL files, then rewrites each matching
 * file in place.
 */
public class MainClass {

	static ArrayList<File> opfList;				// OPF file list
	static ArrayList<File> cssList;				// CSS files list
	static ArrayList<File> smilList;			// SMIL files list
	
	public static void main (String args[]) throws Exception{
		File input=null;										// input file
		// Exactly one argument, the root directory, is accepted; any other count prints a message
		// and exits with status 0.
		if(args.length==1){
			input=new File(args[0]);
		}
		else{
			System.out.println("Invalid arguments passed!");
			System.exit(0);
		}
		opfList = new ArrayList<File>();
		cssList = new ArrayList<File>();
		smilList = new ArrayList<File>();
		// The lists must be created before this call, and it must finish before the loops below,
		// since it fills them.
		traverse(input);
		
		Iterator<File> opfItr = opfList.iterator();			
		while(opfItr.hasNext()){
			fixOpf(opfItr.next());							// fix all the OPF files by removing duplicate spine entries
		}
		Iterator<File> cssItr = cssList.iterator();			
		while(cssItr.hasNext()){
			prefixesCSS(cssItr.next());						// fix css for missing MOZ prefixes
		}
		
		Iterator<File> smilItr = smilList.iterator();		
		while(smilItr.hasNext()){
			SmilFixes.fixSmilTimings(smilItr.next());		// fix mismatch in timings in SMIL
		}
	}

	/**
	 * Recurses into subdirectories. Name checks are case-sensitive: only a file named exactly
	 * "content.opf" counts, and ".CSS" is not matched.
	 */
	public static void traverse(File dir) throws Exception{
		File[] list= dir.listFiles();
		for(int i=0;i<list.length;i++){
			if(list[i].isFile()){									// if element is a file
				if(list[i].getName().equals("content.opf"))
					opfList.add(list[i]);							// add File to OPF list
				else if(list[i].getName().endsWith(".css"))
					cssList.add(list[i]);							// add File to CSS list
				else if(list[i].getName().endsWith(".smil"))
					smilList.add(list[i]);
			}
			else if(list[i].isDirectory()){
				traverse(list[i]);									// if element is a directory, go deep into
			}
		}
	}
	
	// Duplicate spine entry
	public static void fixOpf(File f) throws Exception{
		String charac = "UTF-8";								// character set
		
		Document doc = Utils.getFileAsDocument(f, charac);		// open file as jSoup Document

		// Makes the file name print once, before its first removal only.
		int dispFlag=0;
		if(doc!=null){					
			HashSet<String> idrefs = new HashSet<String>();
			
			// 1. Add all the references to a hashSet to get the unique ID references
			Elements itemref = doc.select("itemref");
			Iterator<Element> itr = itemref.iterator();
			while(itr.hasNext()){
				Element e = itr.next();
				String idr =e.attr("idref");
				idrefs.add(idr);
			}
			
			// 2. Find occurrences of the reference in the document and remove the duplicates
			Iterator<String> idItr = idrefs.iterator();
			while(idItr.hasNext()){
				String id = idItr.next();
				if(doc.select("itemref[idref="+id+"]").size()>1){
					Iterator<Element> tempItr= doc.select("itemref[idref="+id+"]").iterator();
					int firstFlag=0;
					while(tempItr.hasNext()){					
						Element duplicate = tempItr.next();
						// The first itemref per idref in document order is kept; with three
						// entries for "ch1", two are removed.
						if(firstFlag==0){
							firstFlag=1;
						}
						else{
							if(dispFlag==0){
								System.out.println("File :"+f);
								dispFlag=1;
							}
							System.out.println("duplicate spine entry removed:"+duplicate);
							duplicate.remove();
						}	
					}
				}
			}			
			
			// 3. write this modified document to the file
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),"UTF-8"));				
			// The whole file is overwritten with the serialized document, even when nothing was
			// removed.
			out.write(doc.toString());
			out.close();
		}else
			return;			
	}

	// CSS Leading '-'
	public static void prefixesCSS(File f) throws Exception{
		System.out.println("FILE:    "+f);
		
		String cssFile = Utils.getFileAsString(f,"UTF-8");
		Pattern p = Pattern.compile("\\{([^\\}]+)\\}");					// get individual CSS nodes
		Matcher m = p.matcher(cssFile);		
			
		while(m.find()){
			String node = m.group(1);										// capture the braces of CSS node
			String fixedNode = node;
			// Lines are split on "\n", so a CRLF line keeps its "\r" and the file's own endings stay.
			String[] list = node.split("\n");
			
			for(int i=0;i<list.length;i++){									// go through each line
				if(!list[i].trim().isEmpty()){								// if line is not empty
					if(list[i].contains("-webkit-") && list[i].contains(":")){	// if Webkit property exists
						String temp = list[i];								// get that property line
						// The name is the text before the first colon, leading whitespace
						// included; "-webkit-transform: x" gives "-moz-transform".
						String prop = temp.substring(0,temp.indexOf(":")).replace("-webkit-", "-moz-");	// change it to the moz property name
						
						// Checks the unmodified block, so copies added earlier in this loop are
						// not seen here.
						if(!node.contains(prop)){							// if moz prefix doesn't exist for that webkit property
							fixedNode=fixedNode.replace(temp, temp+"\n"+temp.replace("-webkit-", "-moz-"));	// change the existing css
						}
					}					
				}
			}
			// Replaces every occurrence of identical block text in the file, not just this match.
			cssFile=cssFile.replace(node, fixedNode);							// replace the existing css node
		}
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),"UTF-8"));
		out.write(cssFile);
		out.close();
	}
}
