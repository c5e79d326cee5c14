package fad.syncml;

import fad.collection.Lists;

import fusion.lang.Strings;

import managed_data.File_line;
import managed_data.Managed_document_id;

/**
 * <p>
 * Data Transfer Object class for SyncML items.
 * </p>
 */
public class Sync_item {

  /**
   * State of the item relative to its Sync_source.
   */
  public static enum SyncItemState {
    DELETED,
    UPDATED,
    INSERTED,
  };

  /**
   * Default shown until setDescription is called.
   */
  private String description = "Unbekannt";
  private File_line context;
  private Lists.ImmutableList<Managed_document_id> references;
  
	@Deprecated
	private Sync_source syncSource;
	@Deprecated
  private String local_id;
  private String sourceURI;
  private String key;
  private String content;
  private SyncItemState state;
  private long lastChange;
  private String hash;
  private int version = 0;
  private String encryptionType;
  
	public String getDescription() {
		return description;
	}
	public File_line getContext() {
		return context;
	}
	public Lists.ImmutableList<Managed_document_id> getReferences() {
		return references;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setContext(File_line context) {
		this.context = context;
	}
	public void setReferences(Lists.ImmutableList<Managed_document_id> references) {
		this.references = references;
	}
	public void setKey(String key) {
		this.key=key;
	}

  /**
   * Leaves every field at its default, including a null encryptionType. The other constructors and
   * setEncryptionType always pass the value through Strings.nullToEmpty.
   */
  protected Sync_item() {}

	public Sync_item(Sync_source syncSource, String key, String content, SyncItemState state, String hash) {
		// All public constructors end at the URI-based constructor. Only those taking a
		// Sync_source keep a reference to it.
		this(syncSource, key, content, state, hash, null);
	}

  public Sync_item(Sync_source syncSource,String key,String local_id,String content,SyncItemState state,String hash) {
    this(syncSource,key,local_id,content,state,hash,null);
  }

	public Sync_item(Sync_source syncSource, String key
			, String content, SyncItemState state, String hash, String encryption) {
		// This path passes a null local id.
		this(syncSource, key, null, content, state, hash, encryption);
	}
	
	/**
	 * syncSource must not be null, because its source URI is read here. The URI is copied, so
	 * later changes to the source's URI are not reflected in this item.
	 */
	Sync_item(Sync_source syncSource, String key, String localId,String content,SyncItemState state,String hash,String encryption) {
		this(syncSource.getSourceURI(), key, localId, content, state, hash, encryption);
		this.syncSource = syncSource;
	}

	/**
	 * Items built directly from a URI have no Sync_source, so getSyncSource returns null for them.
	 */
	public Sync_item(String sourceURI, String key
			, String localId,String content,SyncItemState state,String hash,String encryption) {
		this.sourceURI=sourceURI;
    this.content=content;
    this.key=key;
    this.state=state;
    this.local_id=localId;
    this.hash=hash;
    this.encryptionType = Strings.nullToEmpty(encryption);
  }

	public Sync_source getSyncSource() {
		return syncSource;
	}

	/**
	 * Returns the state (see {@link SyncItemState}) of the SyncML item in re to the Sync source.  
 * 
	 * @return the state of the item 
	 */
	public SyncItemState state() {
    return state;
  }

  public String sourceURI() {
  	return sourceURI;
  }
  
  public String key() {
    return key;
  }

  /**
   * The local, implementation specific id of this SyncML item
   * (or <tt>null</tt>).
   *
   * @return  the identifier deployed by the local data store or
   * <tt>null</tt>
   */
  public String local_id() {
    return local_id;
  }

  public void setLocalId(String id) {
  	this.local_id = id;
  }

  public String content() {
    return content;
  }
  
  /**
   * Stores the device specific payload of this Sync_item.
   * @param content
   */
  public void setContent(String content) {
  	this.content = content;
  }

	public String getHash() {
  	return hash;
  }

  /**
   * Stores the previously computed hash of this Sync_item.
   * @param hash
   */
	public void setHash(String hash) {
  	this.hash = hash;
  }

  public int getVersion() {
  	return version;
  }

  public void setVersion(int version) {
  	this.version = version;
  }
	public String getEncryptionType() {
		return encryptionType;
	}
	public void setEncryptionType(String encryption){
		this.encryptionType=Strings.nullToEmpty(encryption);
	}
	public long getLastChange() {
		return lastChange;
	}
	public void setLastChange(long expectedLastChange) {
		this.lastChange=expectedLastChange;
	}
	
}
