/*
 * Maps virtual files under a mount point onto a directory on disk. Each operation first turns the
 * virtual file into a Physical_file through getFile, using the file's path relative to the mount
 * point, and then hands the work to that physical file. isReadOnly reports false, and create,
 * mkdirs and the byte source and target work on the resolved file.
 */
package galteza.io;

import java.io.IOException;
import java.util.Iterator;

import galteza.core.Assert;

public class Physical_file_system implements FileSystem {

	/**
	 * The directory that the mount point stands for; getFile builds every resolved file beneath
	 * it.
	 */
	private final Physical_file physicalRoot;

	public Physical_file_system(Physical_file physicalRoot) {
		this.physicalRoot = physicalRoot;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public Physical_file getFile(Virtual_file mountPoint, Virtual_file file) {
		Assert.notNull(mountPoint);
		Assert.notNull(file);
		// The mount point itself maps straight to the root, because its path relative to itself is
		// empty.
		if (mountPoint.equals(file)) {
			return physicalRoot;
		}
		// For example, with mount point /data and file /data/img/a.png, the relative path is
		// "img/a.png", which gives a Physical_file for "img/a.png" under physicalRoot.
		return new Physical_file(physicalRoot, file.pathNameRelativeTo(mountPoint).toString());
	}

	@Override
	public boolean exists(Virtual_file mountPoint, Virtual_file file) {
		return getFile(mountPoint, file).exists();
	}

	@Override
	public boolean isFile(Virtual_file mountPoint, Virtual_file file) {
		Physical_file physicalFile = getFile(mountPoint, file);
		return (physicalFile != null && !physicalFile.is_directory());
	}

	@Override
	public long last_modification(Virtual_file mountPoint, Virtual_file file) {
		return getFile(mountPoint, file).last_modification();
	}

	@Override
	public boolean isDirectory(Virtual_file mountPoint, Virtual_file file) {
		Physical_file physicalFile = getFile(mountPoint, file);
		return (physicalFile != null && physicalFile.is_directory());
	}

	@Override
	public Iterator<Virtual_file> getDirectoryEntriesAsIterator(Virtual_file mountPoint, Virtual_file virtualFile) {
		return null;
	}

	@Override
	public boolean delete(Virtual_file mountPoint, Virtual_file file) {
		return false;
	}

	@Override
	public boolean create(Virtual_file mountPoint, Virtual_file virtualPath) throws IOException {
		return getFile(mountPoint, virtualPath).create();
	}

	@Override
	public boolean mkdirs(Virtual_file mountPoint, Virtual_file file) {
		return getFile(mountPoint, file).mkdirs();
	}

	@Override
	public Object asObjectRepresentation(Virtual_file mountPoint, Virtual_file file) {
		return getFile(mountPoint, file);
	}

	@Override
	public ByteSource asByteSource(Virtual_file mountPoint, Virtual_file file) {
		// Only the source wraps the Physical_file; asByteTarget below builds its target from
		// to_file().
		return ByteSource.of(getFile(mountPoint, file));
	}

	@Override
	public ByteTarget asByteTarget(Virtual_file mountPoint, Virtual_file file) {
		return ByteTarget.of(getFile(mountPoint, file).to_file());
	}
}
