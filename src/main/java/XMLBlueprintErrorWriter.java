/*
 * Normalizes validation and XSLT messages into records appended to an internal string buffer,
 * which toString returns. Each record is a run of key=value fields, each ended by U+FFFF, in the
 * order url, line, linepos, reason, reasonDoc, reasonID, severity, then any reasonParameter
 * entries, and is closed by one extra U+FFFF. The full write overload unpacks a combined reason,
 * maps known message texts for each reason ID to parameter arrays through getReasonParameters,
 * tidies the text and derives a documentation link; the shorter overloads only supply defaults to
 * it.
 */
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLBlueprintErrorWriter {
  private Integer count;
  private StringWriter writer;

  /**
   * Severity codes are mapped below to the letters D, F, E and W; a value matching none of them
   * leaves the severity field out of the record.
   */
  public final static short SEVERITY_DIAGNOSTICS= 12345; 
  public final static short SEVERITY_ERROR=1;
  public final static short SEVERITY_FATAL_ERROR=2;
  public final static short SEVERITY_WARNING=0;

  public XMLBlueprintErrorWriter() {
    this.count=0;
    this.writer=new StringWriter();
  }

  public void writeFatal(Exception e) {
    // Comparing the class name avoids a compile-time dependency on Saxon. A Saxon exception's
    // message is reported as is, while any other exception becomes a generic internal-error record
    // with ID XMLBP008.
    if(e.getClass().getName().equals("net.sf.saxon.s9api.SaxonApiException"))
      write("",-1,-1,e.getMessage(),"","",null,SEVERITY_FATAL_ERROR);
    else
      write("",-1,-1,"Internal error","https://docs.example/help/html/error.htm","XMLBP008",null,SEVERITY_FATAL_ERROR);
  }

  /**
   * Writes a record without a location: empty url, line and position -1, and no ID or parameters.
   */
  public void write(String reason,short severity) {
    write("",-1,-1,reason,"","",null,severity);
  }

  public void write(String url,int line,int pos,String reason,String reasonID,Object[] reasonParams,short severity) {
    write(url,line,pos,reason,"",reasonID,reasonParams,severity);
  }
 
  public void write(String url,int line,int pos,String reason,short severity) {
    write(url,line,pos,reason,"","",null,severity);
  }

  public void write(String url,int line,int pos,String reason,String reasonDoc,String reasonID,
                    Object[] reasonParams,short severity) {
    // An empty reason writes nothing, not even the record terminator.
    if(reason.isEmpty()) 
      return;
    
    /* A reason split by \uFFFF carries the reason ID at index 1 and the text at the even indices from 2 on.
     */
    String[] categories=reason.split("\uFFFF");
    
    // Writing S for the separator, the reason "pSXTSE0010SASqSB" yields reasonID XTSE0010 and
    // reason "AB", because index 0 and the odd entries are dropped. A two-part reason leaves the
    // text empty but is still written, and a reason without separators keeps the caller's ID.
    if(categories.length!=1) {
      reason="";
      for(int i=2; i<categories.length; i++)
        if(i%2==0)
          reason+=categories[i];
      reasonID=categories[1];
    }
    
    // Each case fills reasonParams only while it is still null, so parameters passed by the caller
    // are kept. In the nested calls the innermost pattern is tried first, and the first match
    // passes unchanged through the outer calls. Every pattern must match the whole reason.
    switch(reasonID) {
      // For example, the reason 'illegal attribute "foo" ignored' yields {"foo"}.
      case "illegal_attribute_ignored":reasonParams=getReasonParameters("illegal attribute \"(.*)\" ignored",reason,reasonParams); break;
      case "invalid_attribute_name":reasonParams=getReasonParameters("attribute \"(.*)\" not allowed here.*",reason,reasonParams); break;
      case "invalid_attribute_value":reasonParams=getReasonParameters("value of attribute \"(.*)\" is invalid;.*",reason,reasonParams); break;
      case "no_attributes_allowed":reasonParams=getReasonParameters("found attribute \"(.*)\", but no attributes allowed here",reason,reasonParams); break;
      // When url is empty and a match was found, the captured document location is also used as
      // the record's url.
      case "schema_reference.4":reasonParams=getReasonParameters("schema_reference.4: Failed to read schema document '(.*)', because 1\\) could not find the document; 2\\) the document could not be read; 3\\) the root element of the document is not <xsd:schema>.",reason,reasonParams);
                                if(url==""&&reasonParams!=null)
                                  url=reasonParams[0].toString();
                                break;
      // Either the true or the false warning gives an empty parameter array, because those
      // patterns have no group; if neither matches, the parameters stay null.
      case "SXWN9000":reasonParams=getReasonParameters("in \\{true :\\}: The expression is looking for a child element named 'true' - perhaps true\\(\\) was intended\\? To avoid this warning, use child::true or ./true",reason,
                                   getReasonParameters("in \\{false :\\}: The expression is looking for a child element named 'false' - perhaps false\\(\\) was intended\\? To avoid this warning, use child::false or ./false",reason,reasonParams)); break;
      // The reason "Error in variable expression. X" matches the inner pattern and gives
      // {"select"}, which the outer call keeps; the missing-type-name text gives {"as"} instead.
      case "XPST0003":reasonParams=getReasonParameters("Expected type name in SequenceType, found <eof>","as",reason,
                                  getReasonParameters("Error in variable expression. .*","select",reason,reasonParams)); break;
      case "XPST0008":reasonParams=getReasonParameters("Error in variable expression. .*","select",reason,
                                  getReasonParameters("Error in param expression. .*","select",reason,reasonParams)); break;
      // XPST0017 always points at the select attribute unless the caller supplied parameters.
      case "XPST0017":reasonParams=getReasonParameters("select",reasonParams); break;
      case "XPST0051":reasonParams=getReasonParameters("Unknown .* type .*","as",reason,reasonParams); break;
      case "XTDE0050":reasonParams=getReasonParameters("The required item type of the value of variable .*","select",reason,reasonParams); break;
      case "XTDE0640":reasonParams=getReasonParameters("Attribute set .* invokes itself recursively","use-attribute-sets",reason,reasonParams); break;
      // These two cases rewrite the reason itself, keeping only the text captured after the
      // prefix, and leave the parameters untouched.
      case "XTDE1140":reason=clean("Error in regular expression: (.*)",reason); break;
      case "XTDE1145":reason=clean("Error in regular expression flags: (.*)",reason); break;
      case "XTSE0010":reasonParams=getReasonParameters("xsl:param: cannot supply a default value when required='yes'","select",reason,
                                   getReasonParameters("The select attribute must be omitted when required='yes'","select",reason,
                                   getReasonParameters("Cannot supply a default value when required='yes'","select",reason,
                                   getReasonParameters("A parameter specifying (.*)='yes' must have empty content",reason,reasonParams)))); break;
      // Patterns with a group report the captured attribute or parameter name; the others report a
      // fixed one, such as name, mode, use or package-version.
      case "XTSE0020":reasonParams=getReasonParameters("xsl:merge-source/@name .*","name",reason,
                                   getReasonParameters("xsl:context-item appearing in an xsl:template declaration with no name attribute must specify use=required","use",reason,
                                   getReasonParameters("The unnamed mode must be private","visibility",reason,  
                                   getReasonParameters("The component type is not one of the allowed names \\(function, template, variable, attribute-set, or mode\\)","component",reason,
                                   getReasonParameters("Serialization property .* is not available in Saxon-HE","method",reason,
                                   getReasonParameters("Serialization parameter Q\\{\\.\\.\\./saxon.sf.net/\\}line-length is not available in Saxon-HE","saxon:line-length",reason,
                                   getReasonParameters("Serialization parameter Q\\{\\.\\.\\./saxon.sf.net/\\}attribute-order is not available in Saxon-HE","saxon:attribute-order",reason, 
                                   getReasonParameters("No numeric component of package-version: .*","package-version",reason, 
                                   getReasonParameters("Mode name \\{.*\\} is not a valid QName","mode",reason,
                                   getReasonParameters("Invalid QName \\{.*\\}","name",reason,
                                   getReasonParameters("Illegal NCName as package-version NamePart: .*","package-version",reason,
                                   getReasonParameters("Value of \\{(.*)\\} must be a decimal number",reason,
                                   getReasonParameters("Serialization parameter \\{(.*)\\} must have the value .*",reason,
                                   getReasonParameters("Invalid value for (.*) attribute. Permitted values are .*",reason,
                                   getReasonParameters("Invalid value for (.*) attribute",reason,
                                   getReasonParameters("Invalid value for @(.*). Value must be one of .*",reason,
                                   getReasonParameters("Invalid character in (.*) parameter",reason,
                                   getReasonParameters("For attribute '(.*)' within an xsl:function parameter, the only permitted value is '.*'",reason,reasonParams)))))))))))))))))); break;
      case "XTSE0090":reasonParams=getReasonParameters("The @(.*) attribute is not allowed in .*",reason,reasonParams); break; 
      case "XTSE0150":reasonParams=getReasonParameters("The supplied file does not appear to be a stylesheet","xsl",reason,
                                   getReasonParameters("Namespace for stylesheet element should be http://www.w3.org/1999/XSL/Transform","xsl",reason,reasonParams)); break;
      case "XTSE0280":reasonParams=getReasonParameters("Mode name \\{undeclared:mode\\} is not a valid QName","mode",reason,reasonParams); break;
      case "XTSE0500":reasonParams=getReasonParameters("The (.*) attribute must be absent if the match attribute is absent",reason,reasonParams); break; 
      case "XTSE0620":reasonParams=getReasonParameters("An .* element with a select attribute must be empty","select",reason,reasonParams); break; 
      case "XTSE0710":reasonParams=getReasonParameters("Unknown attribute set .*","use-attribute-sets",reason,reasonParams); break; 
      case "XTSE0805":reasonParams=getReasonParameters("Unknown XSLT attribute (.*)",reason,reasonParams); break;
      case "XTSE1560":reasonParams=getReasonParameters("Conflicting values for output property (.*)",reason,reasonParams); break;
      case "XTSE1660":
                       // Validation messages map to the validation attribute. Otherwise the
                       // captured attribute name is reported without a leading @, because the
                       // optional @ sits outside the group.
                       reasonParams=getReasonParameters("To perform validation, a schema-aware XSLT processor is needed","validation",reason,
                                    getReasonParameters("The @?(.*) attribute is available only with a schema-aware XSLT processor",reason,reasonParams)); 
                       break;
      case "XTSE3085":reasonParams=getReasonParameters("The .* mode must be explicitly declared in an xsl:mode declaration","mode",reason,
                                   getReasonParameters("Mode name .* must be explicitly declared in an xsl:mode declaration","mode",reason,
                                   getReasonParameters("Mode name .* has not been declared in an xsl:mode declaration","mode",reason,
                                   getReasonParameters("The default mode .* has not been declared in an xsl:mode declaration","default-mode",reason,reasonParams)))); 
                                   break;  
      case "XTSE3087":reasonParams=getReasonParameters("The package contains two xsl:global-context-item declarations with conflicting @use attributes","use",reason,reasonParams); break;
      case "XTSE3450":reasonParams=getReasonParameters("Static variable .* cannot be redeclared as a param","static",reason,
                                   getReasonParameters("Incompatible values assigned for static variable .*","select",reason,reasonParams)); break; 
      case "XTTE0570":reasonParams=getReasonParameters("The required item type of the value of variable .*","select",reason,reasonParams); break;  
      case "XTTE0600":reasonParams=getReasonParameters("The required item type of the value of parameter .*","select",reason,reasonParams); break;  
    }

    writer.write(String.format("url=%s\uFFFF",XMLBlueprintURLHelper.adjustURL(url)));
    writer.write(String.format("line=%d\uFFFF",line));
    writer.write(String.format("linepos=%d\uFFFF",pos));
      
    /* Collapse whitespace and strip a leading reason ID prefix.
     */
    if(reasonID!="") {
      // Whitespace runs, newlines included, become single spaces, and then one leading "ID: : " or
      // "ID: " is removed. For example, reasonID XTSE0010 with "XTSE0010:  bad\n value" gives "bad
      // value".
      String _reason=reason.replaceAll("\\s+"," ")
                           .replaceFirst(String.format("^%s: : ",reasonID),"")
                           .replaceFirst(String.format("^%s: ",reasonID),"");
       writer.write(String.format("reason=%s\uFFFF",_reason));
    } else {
      String _reason=reason.replaceAll("\\s+"," ");
     writer.write(String.format("reason=%s\uFFFF",_reason));
    }

    // A documentation link is derived only when none was given, by appending the ID to the error
    // index its prefix selects: FO for W3C functions, SE for serialization, XP and XQ for XPath,
    // XT for XSLT, and SX for Saxon's error codes. Other IDs keep the empty value.
    if(reasonDoc=="") {
      if(reasonID.startsWith("FO"))
        reasonDoc="https://www.w3.org/TR/xpath-functions-31/#ERR"+reasonID;
  
      if(reasonID.startsWith("SE"))
        reasonDoc="https://www.w3.org/TR/xslt-xquery-serialization-31/#ERR"+reasonID;
  
      if(reasonID.startsWith("SX"))
        reasonDoc="https://www.saxonica.com/documentation12/#!javadoc/net.sf.saxon.trans/SaxonErrorCode@"+reasonID;
  
      if(reasonID.startsWith("XP"))
        reasonDoc="https://www.w3.org/TR/xpath-31/#ERR"+reasonID;
  
      if(reasonID.startsWith("XQ"))
        reasonDoc="https://www.w3.org/TR/xpath-31/#ERR"+reasonID;

      if(reasonID.startsWith("XT"))
        reasonDoc="https://www.w3.org/TR/xslt-30/#err-"+reasonID;
    }

    writer.write(String.format("reasonDoc=%s\uFFFF",reasonDoc));
  
    writer.write(String.format("reasonID=%s\uFFFF",reasonID));
    switch(severity) {
      case SEVERITY_DIAGNOSTICS:writer.write("severity=D\uFFFF");break; 
      case SEVERITY_FATAL_ERROR:writer.write("severity=F\uFFFF");break;
      case SEVERITY_ERROR:      writer.write("severity=E\uFFFF");break;
      case SEVERITY_WARNING:    writer.write("severity=W\uFFFF");break;
    }
    
    // Null parameters are written as empty values, and an empty array from a pattern without
    // groups writes no parameter fields.
    if(reasonParams!=null)
      for(int i=0; i<reasonParams.length; i++)
        writer.write(String.format("reasonParameter=%s\uFFFF",reasonParams[i]!=null?reasonParams[i]:""));

    // This lone separator ends the record, so two separators in a row mark the boundary between
    // records.
    writer.write(String.format("\uFFFF"));
  }
  
  /**
   * Returns group 1 of a whole-string match, or the input unchanged when the pattern fails or has
   * no group. For example, "Error in regular expression: bad range" becomes "bad range" for
   * XTDE1140.
   */
  public String clean(String pattern,String s) {
    Matcher m=Pattern.compile("^"+pattern+"$").matcher(s);
    
    if(m.find()) {
      if(m.groupCount()==0)         
        return s;
      
      return m.group(1);
    }
    
    return s;
  }

  /**
   * Yields the fixed attribute name given as reasonParam when the whole reason matches. Existing
   * parameters are returned untouched, and a miss returns null so the next pattern in a chain can
   * try.
   */
  public Object[] getReasonParameters(String pattern,String reasonParam,String reason,Object[] reasonParameters) {
    if(reasonParameters==null) {
      Matcher m=Pattern.compile("^"+pattern+"$").matcher(reason);
      
      if(m.find()) {
        return new Object[] {reasonParam};
      }
      
      return null;
    }

    return reasonParameters;
  }
  
  /**
   * Works like the overload above but reports the matched text: group 1 as the only parameter, or
   * an empty array for a pattern without groups.
   */
  public Object[] getReasonParameters(String pattern,String reason,Object[] reasonParameters) {
    if(reasonParameters==null) {
      Matcher m=Pattern.compile("^"+pattern+"$").matcher(reason);
      
      if(m.find()) {
        if(m.groupCount()==0)
          return new Object[] {};        
        
        return new Object[] {m.group(1)};
      }
      
      return null;
    }

    return reasonParameters;
  }

  /**
   * Acts as an unconditional fallback: a null input always becomes the single fixed parameter.
   */
  public Object[] getReasonParameters(String reasonParam,Object[] reasonParameters) {
    if(reasonParameters==null) 
      return new Object[] {reasonParam};        
    
    return reasonParameters;
  }

  /**
   * Returns every record written so far; nothing here ever clears the buffer.
   */
  @Override
  public String toString() {
    return writer.toString();
  }
}
