/*
 * Holds a set of name/value fields exchanged as text, keyed by upper-cased name in a Hashtable.
 * Fields arrive either as a single ";"-separated string of NAME=value entries parsed by the
 * constructor, or line by line from a reader that stops at an END line. All parsed entries and
 * external writes through put get upper-cased keys and trimmed values. The bundle can be written
 * back out in the same line format, optionally framed with END, and offers typed getters for
 * common reply fields.
 */
package webpay.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Hashtable;

import matrix.tools.StringTools;

public class TransactionBundle {
private String response;
/**
 * Keys are upper-cased names and values are non-null Strings; a null value in put removes the key
 * instead.
 */
private Hashtable values=new Hashtable();

    public TransactionBundle() {
    }
    /**
     *      _________pair__________value__
     * e.g. FROM=Secure;TYPE=Preauth;EOF
     */
    public TransactionBundle(String response) {
        this.response=response;
        if(response!=null){
            String responsePairs[];

            // The raw string is kept unchanged in response for getOriginalString, while only
            // entries that split into exactly two parts around '=' are stored, so malformed
            // entries are dropped silently.
            responsePairs=StringTools.split(this.response,';');
            for(int x=0; x<responsePairs.length; x++){
                    String line=responsePairs[x];
                    if(line.length()!=0){
                    String pair[]=StringTools.split(line, '=');
                        if(pair.length==2)put(pair[0],pair[1]);
                    }
            }
        }
    }
    /**
     * Lookup is case-insensitive because keys are upper-cased on insert; a null name throws
     * NullPointerException.
     */
    public String get(String name) {
        return (String)values.get(name.toUpperCase());
    }

    public String[] getNames(){
    // Array order follows the Hashtable's key enumeration, which has no defined order.
    String na[]=new String[values.size()];
    Enumeration e=values.keys();
        for(int x=0; x<na.length; x++){
            na[x]=(String)e.nextElement();
        }
        return na;
    }

    public void remove(String name){
        // keys are stored upper-cased by put
        values.remove(name.toUpperCase());
    }

  public void put(String name, String value) {
        if(value==null){
            remove(name);
            return;
        }
        // A field named "end" in any case is never stored, so it cannot collide with the stream
        // terminator.
        if(!name.equalsIgnoreCase("end"))
            values.put(name.toUpperCase(), value.trim());
    }

    public String getError(){
        return(String)values.get("ERROR");
    }
    public String getTxnReference(){
        return (String)values.get("TXNREFERENCE");
    }
    public String getDetail(){
        return (String)values.get("DETAIL");
    }
    public String getResonseCode(){
        return (String)values.get("RESPONSECODE");
    }
    public String getResponseText(){
        return (String)values.get("RESPONSETEXT");
    }
    public String getAuthorisationCode(){
        return (String)values.get("AUTHCODE");
    }
    public String getResult(){
        return (String)values.get("RESULT");
    }
    public String getPreAuthNumber(){
        return (String)values.get("PREAUTHNUMBER");
    }

    public String toLogString(){
    StringBuffer sb=new StringBuffer(values.size()*40);
    String name=null;
    Enumeration e=values.keys();
        while (e.hasMoreElements()) {
            name=(String)e.nextElement();
            sb.append(name).append('=').append(values.get(name)).append("\r\n");
        }
     return(sb.toString());
    }

  /**
   * Unlike toLogString, names starting with "_" are left out, so such fields can be held locally
   * without being sent.
   */
  public String toString(){
  StringBuffer sb=new StringBuffer(values.size()*40);
  String name=null;
  Enumeration e=values.keys();
    while (e.hasMoreElements()) {
      name=(String)e.nextElement();
      if(!name.startsWith("_")){
        sb.append(name).append('=').append(values.get(name)).append("\r\n");
      }
    }
    return(sb.toString());
  }

    public String toEndString(){
        // The leading blank lines are harmless to the reader because the constructor skips empty
        // entries, and the trailing END stops getTransactionBundle.
        return new StringBuffer(512).append("\r\n\r\n").append(toString()).append("END\r\n\r\n").toString();
    }

    public String getOriginalString(){
        return this.response;
    }
  /**
   * checkFields
   * checks that this bundle has all the fields in the list
   * @param list String e.g. "Name;Phone;Email"
   * @return boolean
   */
  public boolean checkFields(String list){
  String sa[]=StringTools.split(list,';');
    for(int x=0;x<sa.length;x++){
        if(get(sa[x])==null)return(false);
    }
    return(true);
  }

  public boolean checkFields(String list[]){
      for(int x=0;x<list.length;x++){
        if(get(list[x])==null)return(false);
      }
      return(true);
  }

    /**
     * Read in a TransactionBundle from a text-based stream, and stop when "END" found
     * @param br BufferedReader
     * @return TransactionBundle
     */
  public static TransactionBundle getTransactionBundle(BufferedReader br)throws IOException{
    StringBuffer message=new StringBuffer(512);
    String line;
        // Reading stops at end of stream or a line equal to "end" ignoring case; lines
        // "FROM=Secure", "TYPE=Preauth", "END" build "FROM=Secure;TYPE=Preauth;" before trimming.
        while (((line = br.readLine()) != null) && (!line.equalsIgnoreCase("end"))) {
            if(line.startsWith("GET ")||line.startsWith("POST ")){
                /**
                 * this is a web browser looking into this transaction processor
                 */
                throw new java.net.ProtocolException("HTTP 1.0 200 OK\r\n\r\nSystem does not accept HTTP requests\r\n");
            }
            message.append(line).append(';');
        }
     int l=message.length();
     if(l>0) {
       // Drops the final ';' appended after the last line.
       message.setLength(l-1);
       return(new TransactionBundle(message.toString()));
     }
     // Reached when the stream ends or END arrives before any line was read.
     throw(new IOException("No data for TransactionBundle."));
  }

    /**
     * This is used to add a Note to TransactionBundle fields
     */
    public void markAsTest(){
    String text=getResponseText();
    String warning="TEST TRANSACTION";
        if(text!=null ){
            // Keeps repeated calls from appending the warning more than once.
            if(!text.endsWith(warning)){
                text=new StringBuffer(text).append(" - ").append(warning).toString();
            }
        } else text=warning;
        values.put("RESPONSETEXT",text);
    }

    /**
     * Returns the live table, so writes through it bypass put's upper-casing, trimming and null
     * handling.
     */
    public Hashtable getHashtable(){
        return this.values;
    }
}
