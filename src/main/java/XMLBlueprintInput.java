/*
 * Describes an XML input by stream, encoding and identifiers, and loads it lazily. The
 * constructors that take only a system ID, optionally with a base URI, store no stream. The first
 * getter call then resolves the input through XMLBlueprintRedirector and replaces all four values
 * with the result.
 */
import java.io.InputStream;

import org.w3c.dom.ls.LSInput;

public class XMLBlueprintInput {
  private String baseURI;
  private InputStream byteStream;
  private String encoding;
  private String publicId;
  private String systemId;
  
  public XMLBlueprintInput(InputStream byteStream,String encoding,String publicId,String systemId) {
    this.baseURI="";
    
    this.byteStream=byteStream;
    this.encoding=encoding;
    this.publicId=publicId;
    this.systemId=systemId;
  }
  
  public XMLBlueprintInput(InputStream byteStream,String encoding,String systemId) {
    this.baseURI="";
    
    this.byteStream=byteStream;
    this.encoding=encoding;
    this.publicId="";
    this.systemId=systemId;
  }
  
  /* Delay URL content download until it is actually requested 
   */
  
  public XMLBlueprintInput(String systemId) {
    this.baseURI="";
    
    this.byteStream=null;
    this.encoding="";
    this.publicId="";
    this.systemId=systemId;
  }
  
  /**
   * baseURI is passed to the redirector alongside systemId; the other constructors leave it empty.
   */
  public XMLBlueprintInput(String baseURI,String systemId) {
    this.baseURI=baseURI;
    
    this.byteStream=null;
    this.encoding="";
    this.publicId="";
    this.systemId=systemId;
  }
  
  public InputStream getByteStream() {
    openStreamIfNotYetRedirected();
    
    return byteStream;
  }
  
  public String getEncoding() {
    openStreamIfNotYetRedirected();
      
    return encoding;
  }
  
  public String getPublicId() {
    openStreamIfNotYetRedirected();
      
    return publicId;
  }
  
  public String getSystemId() {
    openStreamIfNotYetRedirected();

    return systemId;
  }
  
  private void openStreamIfNotYetRedirected() {
    // Any missing stream triggers redirection, so a constructor given a null stream redirects too,
    // and if the redirected stream is also null the next getter redirects again. Afterwards
    // getSystemId returns the redirector's value rather than the one originally given.
    if(byteStream==null) {
      LSInput input=new XMLBlueprintRedirector().redirect(baseURI,systemId);
      
      this.byteStream=input.getByteStream();
      this.encoding=input.getEncoding();
      this.publicId=input.getPublicId();
      this.systemId=input.getSystemId();              
    }
  }
}
