/*
 * Extracts a "user_discriminator" key from a login request body. As a SAX handler it scans element
 * attributes while parsing. If that pass found no user, getUserDiscriminator rewinds the stream
 * given at construction, reparses it as DOM and tokenizes the root element's text. If the rewind
 * or the reparse fails, the result is null.
 */
package com.teamcenter.net.tcserverproxy.tctp;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultHandler
{
    /**
     * The user and discriminator names of both request formats are accepted, both as attribute
     * names and as text tokens.
     */
    private static final String SESSION_0603_USER = "username";
    private static final String SESSION_1106_USER = "user";
    private static final String SESSION_0603_DISCRIMINATOR = "sessionDiscriminator";
    private static final String SESSION_1106_DISCRIMINATOR = "descrimator";

    private InputStream ins = null;
    private String userDiscr = null;
    
    XMLParser( InputStream inStream )
    {
        ins = inStream;
    }

    /**
     * For each element, the user and discriminator attribute values are taken. An element with a
     * user overwrites userDiscr with user + "_" + discr, so user "u1" without a discriminator
     * gives "u1_null". Elements without a user change nothing.
     */
    public void startElement( String uri, String localName, String qName, Attributes attributes )
        throws SAXException
    {
        String uname = null;
        String discr = null;
        
        //Collect user name and discriminator from the attributes.
        int length = attributes.getLength(); //Number of attributes passed to Element
        for( int i = 0; i < length; i++ )
        {
            String name = attributes.getQName( i ); //Attribute name
            String value = attributes.getValue( i ); //Attribute value
            
            if( name.equals( SESSION_0603_USER ) || name.equals( SESSION_1106_USER ) )
            {
                uname = value;
            }
            
            if( name.equals( SESSION_0603_DISCRIMINATOR ) || name.equals( SESSION_1106_DISCRIMINATOR ) )
            {
                discr = value;
            }
            
            
        }
        
        if( uname != null )
        {
            userDiscr = uname + "_" + discr;
        }
    }
    
    /**
     * The DOM fallback runs only when the SAX pass set nothing; its result is kept, so later calls
     * do not parse again.
     */
    String getUserDiscriminator()
    {
        if( userDiscr == null )
        {
            Document doc = createDocument();
            // A body that cannot be parsed again gives no discriminator.
            userDiscr = doc == null ? null : getUserDiscr( doc.getDocumentElement().getTextContent() );
        }
        
        return userDiscr;
    }
    
    /**
     * Returns null on any configuration, parse or I/O error, including a stream that cannot be
     * reset.
     */
    private Document createDocument()
    {
        DocumentBuilder documentBuilder;
        Document doc = null;

        try
        {
            DocumentBuilderFactory  documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware( true );
            // Reject DTDs so external entities in the request body are never resolved
            documentBuilderFactory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            ins.reset();
            doc = documentBuilder.parse( ins );
        }
        catch( SAXException | IOException | ParserConfigurationException e )
        {
            
        }
      
        return doc;
    }
    
    /**
     * Only text containing "LoginInput" is tokenized, splitting on whitespace and '='; the token
     * after a matching name is its value, and the last match wins. For example, username="u1"
     * sessionDiscriminator="d1" yields u1_d1.
     */
    private static String getUserDiscr( String message )
    {
        String user = null;
        String discr = null;
        
        if( message.contains( "LoginInput" ) )
        {
            String[] val = message.split("[\\s\\=]");
            System.out.println( "" );
            for( int i = 0; i < val.length - 1; i++ )
            {
                if( val[i].equals( SESSION_0603_USER ) || val[i].equals( SESSION_1106_USER ) )
                {
                    user = val[i + 1];
                }
            }
            for( int i = 0; i < val.length - 1; i++ )
            {
                if( val[i].equals( SESSION_0603_DISCRIMINATOR ) || val[i].equals( SESSION_1106_DISCRIMINATOR ) )
                {
                    discr = val[i + 1];
                }
            }
        }
        
        // No user gives no discriminator, and a user without one gives the "_null" suffix.
        if( user == null )
        {
            return null;
        }
        // Values still carry their quotes, so the first and last characters are dropped.
        user = user.substring( 1, user.length() - 1 );
        if( discr != null )
        {
            discr = discr.substring( 1, discr.length() - 1 );
        }
        
        return user + "_" + discr;
    }
}
