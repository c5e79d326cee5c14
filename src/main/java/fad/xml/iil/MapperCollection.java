/*
 * Defines the fixed table of Mapper entries that tie each instruction tag name in one shared
 * namespace to the element classes handling it. SetElement reads each entry's tagname() to
 * register its task connector, so every tag listed here is accepted as a child of a set element.
 * Set elements can nest, because the set entry is registered too.
 */
package fad.xml.iil;

import appKit.download.Download_task;

import fad.markup.Mapper;

/**
 * Each field passes the namespace, the tag name and two classes to Mapper. For every entry except
 * download, the two classes are the same. Download pairs DownloadElement with Download_task. The
 * tasks field maps the tag "set" rather than a tag named after the field.
 */
public class MapperCollection {
    /** task element mapper
     */
    public static final Mapper remove = new Mapper (
            "http://www.evvemex.net/IIL", "remove",
            fad.xml.iil.RemoveElement.class, 
            fad.xml.iil.RemoveElement.class);
    
    
    /** task element mapper
     */
    public static final Mapper changeuser = new Mapper (
            "http://www.evvemex.net/IIL", "changeuser",
            ChangeUserElement.class, 
            ChangeUserElement.class);
    
    /** task element mapper
     */
    public static final Mapper update = new Mapper (
            "http://www.evvemex.net/IIL", "update",
            fad.xml.iil.UpdateElement.class, 
            fad.xml.iil.UpdateElement.class);
                                        
    /** task element mapper
     */
    public static final Mapper insert = new Mapper (
            "http://www.evvemex.net/IIL", "insert",
            fad.xml.iil.InsertElement.class, 
            fad.xml.iil.InsertElement.class);
    
    /** task element mapper
     */    
    public static final Mapper filerm = new Mapper (
            "http://www.evvemex.net/IIL", "filerm",
            FileRemoveElement.class, 
            FileRemoveElement.class);                               
                                                                        
    /** task element mapper
     */
    public static final Mapper transform = new Mapper (
            "http://www.evvemex.net/IIL", "transform",
            fad.xml.iil.TransformElement.class, 
            fad.xml.iil.TransformElement.class);
                                                        
    /** task element mapper
     */
    public static final Mapper modify = new Mapper (
        "http://www.evvemex.net/IIL", "modify",
        fad.xml.iil.ModifyElement.class, 
        fad.xml.iil.ModifyElement.class);
    
    /** ordered task list element mapper
     */
    public static final Mapper tasks = new Mapper (
            "http://www.evvemex.net/IIL", "set",
            fad.xml.iil.SetElement.class, 
            fad.xml.iil.SetElement.class);
    
    /** task element mapper
     */
    public static final Mapper request = new Mapper (
            "http://www.evvemex.net/IIL", "request",
            fad.xml.iil.RequestElement.class, 
            fad.xml.iil.RequestElement.class);            
    
    /** task element mapper
     */
    public static final Mapper cache = new Mapper (
            "http://www.evvemex.net/IIL", "cache",
            fad.xml.iil.CacheElement.class, 
            fad.xml.iil.CacheElement.class);
    
    /** task element mapper
     */
    public static final Mapper store = new Mapper (
            "http://www.evvemex.net/IIL", "store",
            fad.xml.iil.StoreElement.class, 
            fad.xml.iil.StoreElement.class);
        
    /** task element mapper
     */    
    public static final Mapper load = new Mapper (
            "http://www.evvemex.net/IIL", "load",
            fad.xml.iil.LoadElement.class, 
            fad.xml.iil.LoadElement.class);
    
    /** task element mapper
     */
    public static final Mapper bypass = new Mapper (
            "http://www.evvemex.net/IIL", "bypass",
            fad.xml.iil.ByPassElement.class, 
            fad.xml.iil.ByPassElement.class);
                                                                
    /** task element mapper
     */
    public static final Mapper download = new Mapper (
            "http://www.evvemex.net/IIL", "download",
            fad.xml.iil.DownloadElement.class, 
            Download_task.class);                          
}
