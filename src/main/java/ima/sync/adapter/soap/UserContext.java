/*
 * Holds the file-backed queues of one user. The constructor makes a directory named after the user
 * id under the base directory and opens three File_object_queue instances in it. Two queues carry
 * ShadowStorageLogEntry items, each a managed document id with an insert, update or delete
 * operation. The third carries ClientModificationEntry items that hold XML text. The nested entry
 * types are Serializable value holders; IdMapEntry pairs a client id with a global id.
 */
package ima.sync.adapter.soap;

import fad.queue.File_object_queue;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import managed_data.Managed_document_id;

import ixrerix.XmlDocument;

public class UserContext
{
	public static enum LogOperation {
		INSERT,
		UPDATE,
		DELETE
	};

	/**
	 * toString shows only the id, so the operation does not appear in printed log text.
	 */
	public static class ShadowStorageLogEntry implements Serializable
	{
		private final Managed_document_id id;
		private final LogOperation operation;

		public ShadowStorageLogEntry(final Managed_document_id id, final LogOperation operation)
		{
			this.id = id;
			this.operation = operation;
		}
		
		public Managed_document_id getManagedId()
		{
			return this.id;
		}

		public LogOperation getOperation()
		{
			return operation;
		}
		
		@Override
		public String toString()
		{
			return this.id.toString();
		}
	}

	public static class ClientModificationEntry implements Serializable
	{
		private String id;
		private final String xml;
		private final LogOperation operation;

		/**
		 * The document is serialized here, so the entry keeps XML text and later changes to the
		 * document do not affect it.
		 */
		public ClientModificationEntry(final String id, final XmlDocument document, final LogOperation operation)
		{
			this.id = id;
			this.xml = document.serialize();
			this.operation = operation;
		}

		/**
		 * This constructor leaves id null.
		 */
		public ClientModificationEntry(final String xml, final LogOperation operation)
		{
			this.xml = xml;
			this.operation = operation;
		}

		public String getId() {
			return this.id;
		}
		
		public String getXmlContent()
		{
			return this.xml;
		}

		public LogOperation getOperation()
		{
			return operation;
		}
	}

	public static class IdMapEntry implements Serializable
	{
		private final String clientId, globalId;
		
		public IdMapEntry(final String clientId, final String globalId)
		{
			this.clientId = clientId;
			this.globalId = globalId;
		}

		public String getClientId()
		{
			return clientId;
		}

		public String getGlobalId()
		{
			return globalId;
		}
	}

	protected final String userId;
	protected final File_object_queue<ShadowStorageLogEntry> shadowStorageLog;
	protected final File_object_queue<ShadowStorageLogEntry> secondaryShadowStorageLog;
	protected final File_object_queue<ClientModificationEntry> clientModificationQueue;

	public UserContext(final File baseDirectory, final String userId) throws IOException
	{
		this.userId = userId;
		// The directory, including any missing parents, is created when absent.
		final File userDirectory = new File(baseDirectory, userId);
		if(!userDirectory.exists()) {
			userDirectory.mkdirs();
		}

		// The file names are fixed inside the user directory, so two contexts with the same base
		// directory and user id open the same files.
		this.shadowStorageLog = new File_object_queue<ShadowStorageLogEntry>(new File(userDirectory, "shadowStore.log"));
		this.secondaryShadowStorageLog = new File_object_queue<ShadowStorageLogEntry>(new File(userDirectory, "secondaryShadowStore.log"));
		this.clientModificationQueue = new File_object_queue<ClientModificationEntry>(new File(userDirectory, "clientModification.log"));
	}

	public String getUserId()
	{
		return this.userId;
	}

	public File_object_queue<ShadowStorageLogEntry> getShadowStorageLog()
	{
		return this.shadowStorageLog;
	}

	public File_object_queue<ShadowStorageLogEntry> getSecondaryShadowStorageLog()
	{
		return this.secondaryShadowStorageLog;
	}

	public File_object_queue<ClientModificationEntry> getClientModificationQueue()
	{
		return this.clientModificationQueue;
	}
}
