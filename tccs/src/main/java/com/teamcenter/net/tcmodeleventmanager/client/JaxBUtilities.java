package com.teamcenter.net.tcmodeleventmanager.client;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.ContentHandler;

/**
 * Utility class for marshalling and unmarshalling JaxB_Objects
 *
 */
public class JaxBUtilities 
{
    /** Vector that holds the list of CData Elements. */
    private final Vector<String> cdataElements = new Vector<String>();
    
    /** instance that will be used for all processing. */
    private final static  JaxBUtilities instance = new JaxBUtilities();
    
    /** maximum number of marshallers allowed in a non-blocking pool. */
    private final static int MAX_USED_MARSHALLERS = 10;
    
    /**
     * constructor for a new JaxB Utilities Object. 
     *
     */
    private JaxBUtilities()
    {
    }
    
    /**
     * convert from xml string to the JaxBObject
     * @param contextPath path to the package to find the JaxB Object implementation in. 
     *      E.g.,
     * <pre> <code>
     *          `com.teamcenter.schemas.tcmodeleventmanager._2009_06.base`
     * <pre> <code>
     * @param xml String containing an xml Document that will be converted to the model
     * @return a JaxB Object containing the Java representation of the xml document
     * @throws XmlMarshalException when an error occurs during the marshalling 
     *      of the java object to the xml document. 
     */
    public static Object deserialize(String contextPath, String xml) 
        throws XmlMarshalException
    {
        // Takes a pooled unmarshaller for contextPath and blocks while that path's pool is
        // exhausted. The finally block returns it even when parsing fails. If taking it throws,
        // unmarshaller stays null and the release does nothing.
        Object responseObject = null;
        Unmarshaller unmarshaller = null;
        try
        {
            // unmarshal an instance document into a tree of Java content
            // objects.
            unmarshaller = instance.getUnMarshaller(contextPath);
            // DTDs and external entities are not resolved
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // DTD processing and external entities are turned off on the StAX reader, so a
            // document cannot pull in outside content or expand declared entities. Parsing goes
            // through this reader so that these settings apply.
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            responseObject = unmarshaller.unmarshal(inputFactory.createXMLStreamReader(
                                new StringReader(xml)));
        }
        catch (UnmarshalException e)
        {
            String message = "";
            if(e.getMessage() != null)
            {
                message += e.getMessage();
            }
            // The linked cause is appended only when its message differs from the outer one, so
            // the same text is not shown twice.
            Throwable linked = e.getLinkedException(); 
            if(linked != null && linked.getMessage() != null && !linked.getMessage().equals(message))
            {
                if(message.length() > 0)
                {
                    message += "\n";
                }
                message += linked.getMessage();
            }
            message = "Failed to parse the XML document.\n"+message;
            throw new XmlMarshalException(message);
        }
        catch (JAXBException e)
        {
            String message = "";
            if(e.getMessage() != null)
            {
                message += e.getMessage();
            }
            Throwable linked = e.getLinkedException();
            if(linked != null && linked.getMessage() != null && !linked.getMessage().equals(message))
            {
                if(message.length() > 0)
                {
                    message += "\n";
                }
                message += linked.getMessage();
            }
            message = "Failed to parse the XML document.\n"+message;
            throw new XmlMarshalException(message);
        }
        catch (XMLStreamException e)
        {
            String message = "";
            if(e.getMessage() != null)
            {
                message += e.getMessage();
            }
            message = "Failed to parse the XML document.\n"+message;
            throw new XmlMarshalException(message);
        }
        finally
        {
            instance.releaseUnMarshaller(contextPath, unmarshaller);
        }
        
        return responseObject;
           

    }
    
    /**
     * convert from a JAXbObject to an String Representation of that object
     * @param jaxbObj the JaxB Object to be converted to a string
     * @param contextPath path to the package to find the JaxB Object implementation in. 
     *      E.g.,
     * <pre> <code>
     *          `com.teamcenter.schemas.tcmodeleventmanager._2010_11.events`
     * <pre> <code>
     * @return xmlString the string to be displayed or stored.
     * @throws XmlMarshalException when an error occurs during the marshalling 
     *      of the java object to the xml document. 
     */
    public static String serialize(Object jaxbObj, String contextPath) 
        throws XmlMarshalException
    {
        // Takes a marshaller from the pool for contextPath. On first use of that path, the class
        // loader of jaxbObj's class is stored for later contexts.
        Marshaller marshaller = null;
        String requestString = null;
        try
        {            
            marshaller = instance.getMarshaller(jaxbObj, contextPath);
            StringWriter writer = new StringWriter();
            // jaxb.formatted.output true will add whitespace to the xml
            // to make the element values more readable
            // Note: this cannot be used without also setting jaxb.fragment
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // jaxb.fragment true will suppress the 
            // <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
            // tag at the beginning of the xml
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

            // Marshalling into the XMLSerializer content handler, not straight into the writer, is
            // what lets registered CDATA elements be written unescaped.
            ContentHandler handler = instance.getContentHandler(writer);
            marshaller.marshal(jaxbObj, handler);
            requestString = writer.toString();
        }
        catch (JAXBException e)
        {
            String message = "";
            if(e.getMessage() != null)
            {
                message += e.getMessage();
            }
            Throwable linked = e.getLinkedException();
            if(linked != null && linked.getMessage() != null && !linked.getMessage().equals(message))
            {
                if(message.length() > 0)
                {
                    message += "\n";
                }
                message += linked.getMessage();
            }
            message = "Failed to serialize the XML document.\n"+message;
            throw new XmlMarshalException(message);
        }
        catch (Exception e)
        {
            // Anything else the serializer raises, runtime errors included, is rewrapped so
            // callers only ever see XmlMarshalException.
            e.printStackTrace();
            String message = "Unable to serialize the JAXB Object to an XML Document.";
            message += "\nA " + e.getClass().getName() + "excpeiton was thrown: ";
            if(e.getMessage() != null)
            {
                message += e.getMessage();
            }
            throw new XmlMarshalException(message);
        }
        finally
        {
            // Runs even when getting the marshaller failed; a null marshaller is ignored on
            // release.
            instance.releaseMarshaller(contextPath, marshaller);
        }
        return requestString;
    }
    
    /**
     * add an element to the CData Element list
     * @param element to be added to the CData list. this prevents it from 
     * having characters explicitly escaped.
     */
    public static void addCDataElement(String element)
    {
        // The list is read each time a content handler is built, so a change affects only later
        // serialize calls.
        instance.cdataElements.addElement(element);
    }
    
    /**
     * remove an element from the CData Element list.
     * @param element to remove from the CData list.  this tells a JaxB 
     * marshaller/unmarshaller that this element needs to have characters 
     * explicitly escaped.
     */
    public static void removeCDataElement(String element)
    {
        instance.cdataElements.removeElement(element);
    }
    
    /**
     * Builds a serializer that writes UTF-8 text into writer, without indentation and with
     * whitespace kept.
     */
    private ContentHandler getContentHandler(Writer writer) 
        throws IOException
    {
        OutputFormat of = new OutputFormat();
        of.setEncoding("UTF-8");
        of.setPreserveSpace(true);
        of.setIndenting(false);
        if(!cdataElements.isEmpty())
        {
            //convert the element list to a string array.
            String[] elements = 
                cdataElements.toArray(new String[cdataElements.size()]);
            // Each registered element is both wrapped in CDATA and left unescaped.
            of.setCDataElements(elements);
            of.setNonEscapingElements(elements);
        }
        XMLSerializer serializer = new XMLSerializer(of);
        serializer.setOutputCharStream(writer);
        
        return serializer.asContentHandler();
    }
    
    /**
     * Pools keyed by context path. The idle stack holds instances ready for reuse and the used set
     * holds those handed out. An instance moves into used on get and back to idle on release. All
     * access happens inside synchronized methods of the single instance.
     */
    private final Map<String, Stack<Marshaller>> idleMarshalPools = 
                                                    new HashMap<String, Stack<Marshaller>>();
    private final Map<String, Stack<Unmarshaller>> idleUnMarshalPools = 
                                                    new HashMap<String, Stack<Unmarshaller>>();
    private final Map<String, Set<Marshaller>> usedMarshalPools =
                                                    new HashMap<String, Set<Marshaller>>();
    private final Map<String, Set<Unmarshaller>> usedUnMarshalPools = 
                                                    new HashMap<String, Set<Unmarshaller>>();
 
    /**
     * The class loader chosen the first time a path is seen. It is shared by marshaller and
     * unmarshaller creation for that path, and the first one stored stays.
     */
    private final Map<String, ClassLoader> classLoaders = 
        new HashMap<String, ClassLoader>();
        
        
    /**
     * Blocks while the pool for contextPath is full. wait() gives up the monitor so a releasing
     * thread can enter, and the lookup is retried after waking. Interrupts are swallowed, so an
     * interrupted thread goes back to waiting.
     */
    private synchronized Marshaller getMarshaller(Object jaxbObj, String contextPath)
        throws JAXBException
    {
        Marshaller marshaller = getNonBlockingMarshaller(jaxbObj, contextPath);
        if(marshaller == null)
        {
            try
            {
                wait();
            }
            catch(InterruptedException ex)
            {//ok to ignore this one.
            }
            marshaller = getMarshaller(jaxbObj, contextPath);
        }
        
        return marshaller;
    }
        
    private synchronized void releaseMarshaller(String contextPath, Marshaller marshaller)
    {
        releaseNonBlockingMarshaller(contextPath, marshaller);
        // Wakes every thread waiting on this instance so that each can retry.
        notifyAll();
    }
        
    private synchronized Unmarshaller getUnMarshaller(String contextPath)
        throws JAXBException
    {
        Unmarshaller unMarshaller = getNonBlockingUnMarshaller(contextPath);
        if(unMarshaller == null)
        {
            try
            {
                wait();
            }
            catch(InterruptedException ex)
            {//ok to ignore this one.
            }
            unMarshaller = getUnMarshaller(contextPath);
        }
        
        return unMarshaller;
    }
    
    private synchronized void releaseUnMarshaller(String contextPath, Unmarshaller unMarshaller)
    {
        releaseNonBlockingUnMarshaller(contextPath, unMarshaller);
        // Wakes every thread waiting on this instance, for either pool, so that each can retry.
        notifyAll();        
    }
        
    private Marshaller getNonBlockingMarshaller(Object jaxbObj, String contextPath) 
        throws JAXBException
    {
        Marshaller marshaller = null;
        if(!idleMarshalPools.containsKey(contextPath))
        {//create a new pool for this context path
            idleMarshalPools.put(contextPath, new Stack<Marshaller>());
            usedMarshalPools.put(contextPath, new HashSet<Marshaller>());
        }
        Stack<Marshaller> idlePool = idleMarshalPools.get(contextPath);
        Set<Marshaller> usedPool = usedMarshalPools.get(contextPath);
        if(idlePool.isEmpty())
        {//create a new marshaller for this context.
            // At most 10 are in use per context path; after that callers get null and wait.
            if(usedPool.size() >= MAX_USED_MARSHALLERS)
            {
                return null;
            }
            ClassLoader loader = classLoaders.get(contextPath);
            if(loader == null)
            {
                Class<?> jaxbObjClass = jaxbObj.getClass();
                loader = jaxbObjClass.getClassLoader();
                classLoaders.put(contextPath, loader);
            }
            // Each new marshaller gets its own JAXBContext. Reuse comes only from the idle stack.
            JAXBContext jaxBContext = 
                JAXBContext.newInstance(contextPath, loader);
            marshaller = jaxBContext.createMarshaller();
        }
        else
        {
            marshaller = idlePool.pop();
        }
        usedPool.add(marshaller);
        return marshaller;
    }
    
    private void releaseNonBlockingMarshaller(String contextPath, Marshaller marshaller)
    {
        if(marshaller == null || contextPath == null)
        {
            return;
        }
        // Release creates the pools if they are absent, so releasing for a path never seen does
        // not fail.
        if(!idleMarshalPools.containsKey(contextPath))
        {//create a new pool for this context path
            idleMarshalPools.put(contextPath, new Stack<Marshaller>());
            usedMarshalPools.put(contextPath, new HashSet<Marshaller>());
        }
        Stack<Marshaller> idlePool = idleMarshalPools.get(contextPath);
        Set<Marshaller> usedPool = usedMarshalPools.get(contextPath);
        //put the marshaller back in the idle pool for reuse
        idlePool.push(marshaller);
        //remove the marshaller from the userPool
        usedPool.remove(marshaller);
    }
    
    private Unmarshaller getNonBlockingUnMarshaller(String contextPath) 
        throws JAXBException
    {
        // A null path is rejected before any pool lookup.
        if(contextPath == null)
        {
            throw new JAXBException("Must have a Context Path to " +
            		"create a Un-Marshaller");
        }
        Unmarshaller unMarshaller = null;
        if(!idleUnMarshalPools.containsKey(contextPath))
        {//create a new pool for this context path
            idleUnMarshalPools.put(contextPath, new Stack<Unmarshaller>());
            usedUnMarshalPools.put(contextPath, new HashSet<Unmarshaller>());
        }
        Stack<Unmarshaller> idlePool = idleUnMarshalPools.get(contextPath);
        Set<Unmarshaller> usedPool = usedUnMarshalPools.get(contextPath);
        if(idlePool.isEmpty())
        {//create a new marshaller for this context.
        // Same limit as for marshallers: up to 10 in use per path.
        if(usedPool.size() >= MAX_USED_MARSHALLERS)
        {
            return null;
        }
            try
            {// try to create the ObjectFacory out of the first package in contextPath
                ClassLoader loader = classLoaders.get(contextPath);
                if(loader == null)
                {
                    // A context path may list several packages separated by ':'. Only the first is
                    // used to find the loader; for example, "a.b:c.d" loads "a.b.ObjectFactory".
                    StringTokenizer packages = 
                        new StringTokenizer(contextPath, ":");
                    String firstPackage = packages.nextToken();
                    Class<?> factoryClass = Class.forName(firstPackage + ".ObjectFactory");
                    loader = factoryClass.getClassLoader();
                    classLoaders.put(contextPath, loader);
                }
                
                JAXBContext jaxBContext = JAXBContext.newInstance(contextPath, loader);
                unMarshaller = jaxBContext.createUnmarshaller();
            }
            catch(ClassNotFoundException e)
            {// if the ObjectFactory can not be created out of the first 
                //package do it this way.
                JAXBContext jaxBContext = 
                    JAXBContext.newInstance(contextPath);
                // When the ObjectFactory class cannot be loaded, the context is built with JAXB's
                // default lookup through the thread context class loader. No loader is stored in
                // that case, so the lookup is tried again next time.
                unMarshaller = jaxBContext.createUnmarshaller();
            }
        }
        else
        {
            unMarshaller = idlePool.pop();
        }
        usedPool.add(unMarshaller);
        return unMarshaller;
    }
    
    private void releaseNonBlockingUnMarshaller(String contextPath, Unmarshaller unMarshaller)
    {
        if(unMarshaller == null || contextPath == null)
        {
            return;
        }
        if(!idleUnMarshalPools.containsKey(contextPath))
        {//create a new pool for this context path
            idleUnMarshalPools.put(contextPath, new Stack<Unmarshaller>());
            usedUnMarshalPools.put(contextPath, new HashSet<Unmarshaller>());
        }
        Stack<Unmarshaller> idlePool = idleUnMarshalPools.get(contextPath);
        Set<Unmarshaller> usedPool = usedUnMarshalPools.get(contextPath);
        //put the marshaller back in the idle pool for reuse
        idlePool.push(unMarshaller);
        //remove the marshaller from the userPool
        usedPool.remove(unMarshaller);
    }
}
