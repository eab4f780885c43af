/*
 * Static helpers for a console program: fixed-width number text, path resolution and file checks,
 * reading an encoding tag from a file's first line, converting between strings and arrays of
 * character codes, and parsing "name:id=value" keys. The error and warning builders produce the
 * bracketed text that the file checks, the encoding reader and Exception80 print or carry. abend
 * prints such a message and exits the process. Apart from constant tables, the class holds no
 * state.
 */
package hal8999.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

//****************
//**  Utilities80
//****************
final public class Utilities80{
  // Constructor
  private Utilities80(){}

  // Constants
  public static final String BORDER="------------------------------------------------";

  // Java Virtual Machine
  public static void showJavaVersion(){
    // Each property prints on its own line, and an absent property prints as "null".
    System.out.println("java.version      : "+System.getProperty("java.version"));
    System.out.println("java.vendor       : "+System.getProperty("java.vendor"));
    System.out.println("java.vm.name      : "+System.getProperty("java.vm.name"));
    System.out.println("java.vm.version   : "+System.getProperty("java.vm.version"));
    System.out.println("java.vm.vendor    : "+System.getProperty("java.vm.vendor"));
  }

  // Numeric <-> String

/**
 * Convert int to Hex String.
 * @param value int Value.
 * @param StringLength Length of Hex String(byte base)
 */
  private static final char[] hex={ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
  /**
   * Fills two hex digits per byte from the right, shifting value unsigned by 4 bits per digit, so
   * high digits beyond the width are dropped. For example, toHex(0x1A3,1) gives "A3" and
   * toHex(-1,2) gives "FFFF".
   */
  public static String toHex(int value, int StringLength){
    char[] result=new char[StringLength*2];
    for(int i=result.length-1;i>=0;i--){
      result[i]=hex[value&0xF];
      value=value>>>4;
    }
    return new String(result);
  }


/**
 * Generate String, fill spaces in head
 * @param size  String Length
 */
  public static String fillSpace(int value, int size){
    // When the decimal text already has size characters or more, nspace is zero or negative and
    // the text comes back unpadded. For example, fillSpace(42,5) gives "   42".
    String result=""+value;
    int nspace=size-result.length();
    for(int i=0;i<nspace;i++)
      result=" "+result;
    return result;
  }

/**
 * Generate String, fill zeros in head
 * @param size  String Length
 */
  public static String fillZero(int value, int size){
    // The zeros go before any minus sign, so fillZero(-5,4) gives "00-5".
    String result=""+value;
    int nspace=size-result.length();
    for(int i=0;i<nspace;i++)
      result="0"+result;
    return result;
  }

  // File
  public static String changeSuffix(String path, String suffix){
    // Cuts at the last dot only when at least one character separates it from the last separator,
    // so dots in directory names and a leading dot are kept. The suffix must carry its own dot:
    // with '/', ("d/x.log",".txt") gives "d/x.txt" and ("a.b/c",".txt") gives "a.b/c.txt".
    int slash=path.lastIndexOf(System.getProperty("file.separator"));
    int dot=path.lastIndexOf(".");
    if(dot-slash>1) path=path.substring(0,dot);
    return path+suffix;
  }

  public static String getCanonicalPath(String AppPath, String path)
  throws IOException{
    // A leading "<AppPath>" marker swaps the given base for the working directory and strips the
    // 9-character marker.
    if(path.startsWith("<AppPath>")){
      AppPath=System.getProperty("user.dir");
      path=path.substring(9);
    }

    File file=new File(path);
    if(file.isAbsolute()) return file.getCanonicalPath();
    else                  return new File(AppPath,path).getCanonicalPath();
  }

  public static File getCanonicalFile(String AppPath, String path)
  throws IOException{ return new File(getCanonicalPath(AppPath,path)); }

  /**
   * Climbs parents until an existing directory is found, and returns null when none exists in the
   * chain, for example for a bare relative name.
   */
  public static File getDirectory(File file){
    if(file==null)        return null;
    else if(file.isDirectory()) return file;
    else                        return getDirectory(file.getParentFile());
  }

  /**
   * Probes ".0.suffix", ".1.suffix" and so on in the nearest existing directory and returns the
   * first name not present, without creating it. A null suffix gives ".0", ".1" and so on.
   */
  public static String getUniqueName(String filename, String suffix){
    if(filename==null) return null;
    File dir=getDirectory(new File(filename));
    if(suffix==null) suffix="";
    else             suffix="."+suffix;

    int i=0;
    while(true){
      File file=new File(dir,"."+i+suffix);
      if(!file.exists()) return file.getPath();
      i++;
    }
  }

  /**
   * On failure, both wrappers print a message and return the nearest existing directory (possibly
   * null) instead of the argument.
   */
  public static File checkLoadFile(String proc, File file){ return checkFile(proc,file,false); }
  public static File checkSaveFile(String proc, File file){ return checkFile(proc,file,true ); }
  
  /**
   * Only save mode creates a missing file and requires write permission, so load mode accepts any
   * existing regular file.
   */
  private static File checkFile(String proc, File file, boolean create){
    if(!file.exists()){
      if(create){
        try{ file.createNewFile(); }catch(IOException e){ System.out.println(getErrMessage(proc,e)); return getDirectory(file); }
      }
      else{
        System.out.println(getErrMessage(proc,"File Not Found",file));
        return getDirectory(file);
      }
    }
    else if(!file.isFile()){
      System.out.println(getErrMessage(proc,"Not Normal File",file));
      return getDirectory(file);
    }

    if(create && !file.canWrite()){
      System.out.println(getErrMessage(proc,"Read Only File",file));
      return getDirectory(file);
    }

    return file;
  }

  // Encoding
  public static String getEncoding(File file)
  throws IOException{
    String sjis= "SJIS";

    //  check 1st line if there is Encoding information
	String encoding=null;
    BufferedReader in=null;
	try{
      in=new BufferedReader(new InputStreamReader(new FileInputStream(file)));
	  String line=in.readLine();
	  if(line!=null){
        // The tag may sit anywhere in the first line, and the first tab-separated token after it
        // is the name. For example, "#*encoding\tUTF-8\tx" yields "UTF-8". That line is read with
        // the platform's default charset.
        int index=line.indexOf("*encoding");
		if(index>-1){
 		  line=line.substring(index+"*encoding".length());
		  StringTokenizer token=new StringTokenizer(line,"\t");
		  if(token.hasMoreTokens()) encoding=token.nextToken();
		}
      }
    }
    finally{ if(in!=null){ try{ in.close(); }catch(IOException e){ abend(e); } } }
    
	if(encoding==null){
      System.out.println(getWarnMessage(null,"Encoding -> "+sjis,file));
	  encoding=sjis;
    }

    // check that the encoding is supported
    try{
      "Ｓａｍｐｌｅ Ｔｅｘｔ".getBytes(encoding);
    }catch(UnsupportedEncodingException e){
      // Reached when the tagged name is not a charset the platform supports, so the result falls
      // back to SJIS just as when no tag is found.
      System.out.println(getWarnMessage(null,e,file));
      System.out.println("\t"+encoding+" -> "+sjis);
      encoding=sjis;
    }

    return encoding;
  }

  // String<->int[]

/**
 * Convert int string(key-code) to String
 * @param array  int[]
 * @param offset start address
 */
  public static String asc2str(int[] array, int offset){
    return asc2str(array,offset,array.length);
  }
  /**
   * Each element's low 8 bits become one byte and a zero element ends the text, which is then
   * decoded with the default charset. For example, {72,105,0,88} from offset 0 gives "Hi".
   */
  public static String asc2str(int[] array, int offset, int end){
    byte[] asc=new byte[end-offset];
    int count=0;
    for(int i=offset;i<end;i++){
      if(array[i]==0) break;
      asc[count++]=(byte)(array[i] & 0xFF);
    }

    return new String(asc,0,count);
  }

  /**
   * Output holds at most length codes. If characters remain at that point, padding -1 returns null
   * and any other value truncates. Padding of 0 or more then fills the unused tail, while a
   * negative padding returns an array trimmed to the codes written.
   */
  public static int[] str2int(String key, int length, int padding) throws NumberFormatException{
    int[] asc=new int[length];

    int count=0;
    int keylength=key.length();
    for(int index=0;index<keylength;){
      if(count==length){
        if(padding==-1) return null;
        else          break;
      }

      int ch=key.charAt(index++);
      switch(ch){
      case '\\':
        // Branches on how many characters follow the backslash. None keeps the backslash itself,
        // and one is taken literally, so a final "\x" gives 'x'. With two or more, "x" reads hex
        // digits, and N drops to 1 when exactly two remain: "\x41z" gives 65, 'z', and a final
        // "\xA" gives 10. Any other escape letter stands for itself.
        switch(keylength-index){
        case 0:	break;
        case 1:
          ch=key.charAt(index++);
          break;
        default:	//	(ch>1)
          int N=2;
          if(keylength-index==2) --N;
          ch=key.charAt(index++);
          if(ch=='x'){
            // Non-hex digits throw NumberFormatException out of the method.
            ch=Integer.parseInt(key.substring(index,index+N),16);
            index+=N;
          }
          break;
        }
        break;
      default:
        break;
      }
      asc[count++]=ch;
    }

    if(padding>-1){
      for(int i=count;i<asc.length;i++) asc[i]=padding;
      return asc;
    }
    else{
      int[] ret=new int[count];
      System.arraycopy(asc,0,ret,0,count);
      return ret;
    }
  }

  /**
   * Delimiters come back as tokens, so a newline at a line head is an empty line and gets a bare
   * indent, while the newline ending a text line only resets linehead. For example,
   * ("a\n\nb","\t") gives "\ta\n\t\n\tb". An empty input returns null, and a trailing newline adds
   * nothing.
   */
  public static String blockquote(String mesgs,String indent){
    String ret=null;
    boolean linehead=true;
    StringTokenizer line=new StringTokenizer(mesgs,"\n",true);
    while(line.hasMoreTokens()){
      String token=line.nextToken();

      if(linehead){
        if(token.equals("\n")){
          if(ret==null) ret=indent;
          else          ret=ret+"\n"+indent;
          linehead=true;
        }
        else{
          if(ret==null) ret=indent+token;
          else          ret=ret+"\n"+indent+token;
          linehead=false;
        }
      }
      else{
        linehead=true;
      }
    }
    return ret;
  }

  // Decode
  public static int getID(String key) throws NumberFormatException{
    int frm=key.indexOf(":")+1;
    if(frm==0) return 0;

    int to=key.indexOf("=",frm);
    if(to==-1) to=key.length();
    if(to-frm==0) return 0;

    return Integer.decode(key.substring(frm,to)).intValue();
  }

  /**
   * Decodes everything after the first '='. A missing '=' or an empty value gives -1, the same as
   * an explicit "=-1".
   */
  public static int getInt(String key) throws NumberFormatException{
    int cc=key.indexOf("=");
    if(cc<0) return -1;

    if(key.length()-cc==1) return -1;
    return Integer.decode(key.substring(cc+1)).intValue();
  }
  /**
   * Entries are compared from index 1 onward. For example, valid {0,1,2} with abs set accepts
   * "x=-2" and returns -2, and any unmatched value yields err.
   */
  public static int getInt(String key, int err, int[] valid, boolean abs)
  throws NumberFormatException{
    int ret=getInt(key);
    int tmp=abs?Math.abs(ret):ret;
    for(int i=1;i<valid.length;i++)
      if(valid[i]==tmp) return ret;
    return err;
  }

  // Error/Warn/Message
  public static String getErrMessage(String proc, String mesg, String extr){
    // The "(proc)" part is omitted when proc is null, and each non-empty line of extr follows,
    // tab-indented. For example, ("Load","Bad","x") gives "[** ERROR(Load) : Bad **]\n\tx".
    String ret="[** ERROR";

    if(proc!=null) ret+="("+proc+")";
    ret+=" : "+mesg+" **]";

    if(extr!=null) ret+="\n"+blockquote(extr,"\t");
    return ret;
  }
  public static String getErrMessage(String proc, String mesg){ return getErrMessage(proc,mesg,(String)null); }
  public static String getErrMessage(String proc, String mesg, String extr, File file){
     return getErrMessage(proc,mesg,extr+"\nFile : "+file.getPath());
  }
  public static String getErrMessage(String proc, String mesg, File file){ return getErrMessage(proc,mesg,"File : "+file.getPath()); }  

  /**
   * The label is the simple class name, cut from toString before the first ": " and after the last
   * '.'. For example, "java.io.FileNotFoundException: a.txt" yields label "FileNotFoundException"
   * and body "Error : a.txt".
   */
  public static String getErrMessage(String proc, Exception exce, String extr){
    String type=exce.toString();
    int cc=type.indexOf(": ");
    if(cc>-1) type=type.substring(0,cc);
    cc=type.lastIndexOf(".");
    if(cc>-1) type=type.substring(cc+1);

    String mesg="Error : "+exce.getMessage();
    if(extr!=null) mesg+="\n"+extr;

    return getErrMessage(proc,type,mesg);
  }
  public static String getErrMessage(String proc, Exception exce){ return getErrMessage(proc,exce,(String)null); }
  public static String getErrMessage(String proc, Exception exce, File file){ return getErrMessage(proc,exce,"File : "+file.getPath()); }
  public static String getErrMessage(Exception exce){ return getErrMessage(null,exce,(String)null); }
  public static String getErrMessage(Exception exce, File file){ return exce.getMessage()+"\n\tFile : "+file.getPath(); }

  public static String getWarnMessage(String proc, String mesg, String extr){
    String ret="[++ WARNING";

    if(proc!=null) ret+="("+proc+")";
    ret+=" : "+mesg+" ++]";

    if(extr!=null) ret+="\n"+blockquote(extr,"\t");
    return ret;
  }
  public static String getWarnMessage(String proc, String mesg){ return getWarnMessage(proc,mesg,(String)null); }
  public static String getWarnMessage(String proc, String mesg, String extr, File file){
     return getWarnMessage(proc,mesg,extr+"\nFile : "+file.getPath());
  }
  public static String getWarnMessage(String proc, String mesg, File file){ return getWarnMessage(proc,mesg,"File : "+file.getPath()); }

  /**
   * Builds the label the same way as the error form, but the body starts with "Note : ".
   */
  public static String getWarnMessage(String proc, Exception exce, String extr){
    String type=exce.toString();
    int cc=type.indexOf(": ");
    if(cc>-1) type=type.substring(0,cc);
    cc=type.lastIndexOf(".");
    if(cc>-1) type=type.substring(cc+1);

    String mesg="Note : "+exce.getMessage();
    if(extr!=null) mesg+="\n"+extr;

    return getWarnMessage(proc,type,mesg);
  }
  public static String getWarnMessage(String proc, Exception exce){ return getWarnMessage(proc,exce,(String)null); }
  public static String getWarnMessage(String proc, Exception exce, File file){ return getWarnMessage(proc,exce,"File : "+file.getPath()); }
  public static String getWarnMessage(Exception exce){ return getWarnMessage(null,exce,(String)null); }
  public static String getWarnMessage(Exception exce, File file){ return exce.getMessage()+"\n\tFile : "+file.getPath(); }

  public static void printMessage(String proc, String type){ System.out.println(proc+" : "+type); }
  public static void printMessage(String proc, boolean exist){ printMessage(proc,exist?"enabled":"disabled"); }
  /**
   * A null type prints ">> removed".
   */
  public static void printMountMessage(String proc, String type){
    if(type==null) type=">> removed";
    printMessage(proc,type);
  }
  public static void printMountMessage(String proc, File file, boolean absolute){
    if(file==null) printMountMessage(proc,(String)null);
    else if(absolute) printMountMessage(proc,file.getPath());
    else             printMountMessage(proc,file.getName());
  }
  public static void printUpdateMessage(String type){ printMessage(type,">> updated"); }
  public static void printLoadMessage(String proc, String type){ printMessage(proc,"<< "+type); }
  /**
   * Unlike printMountMessage, this overload needs a non-null file.
   */
  public static void printLoadMessage(String proc, File file, boolean absolute){
    if(absolute) printLoadMessage(proc,file.getPath());
    else    printLoadMessage(proc,file.getName());
  }
  public static void printSaveMessage(String proc, String type){ printMessage(proc,">> "+type); }
  public static void printSaveMessage(String proc, File file, boolean absolute){
    if(absolute) printSaveMessage(proc,file.getPath());
    else    printSaveMessage(proc,file.getName());
	}

  public static void abend(Exception exce){ abend(getErrMessage(exce));  }
  /**
   * proc becomes the header message and mesg the indented body, with no process name. For example,
   * abend("Load","x") prints "[** ERROR : Load **]\n\tx".
   */
  public static void abend(String proc, String mesg){ abend(getErrMessage(null,proc,mesg));  }
  /**
   * Exits the JVM with status 1 after the banner, so callers never continue past it.
   */
  private static void abend(String mesg){
    System.out.println(mesg);
    System.out.println("==================");
    System.out.println("== ABnormal END ==");
    System.out.println("==================");
    System.exit(1);
  }
}
