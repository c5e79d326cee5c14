/*
 * Represents paths in a virtual tree as chains of immutable nodes linked to their parents, under a
 * shared root named "/". File operations look up the Mount covering a node and pass both the mount
 * point and the node to that mount's FileSystem, which resolves the rest. Mounts live in one
 * static concurrent map, keyed by the mount point's parent, that maps names to Mount objects.
 * equals and hashCode follow the chain of names, so a node built again from the same path finds
 * the mounts stored under an equal key.
 */
package galteza.io;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import galteza.collection.AbstractIterable;
import galteza.collection.AbstractIterator;
import galteza.core.Assert;
import galteza.text.StringSplitter;

public class Virtual_file implements File_resource {

	/**
	 * The shared root with no parent; string paths resolve from it, and getMount uses it as the
	 * map key for nodes that have no parent.
	 */
	private static Virtual_file rootFile = new Virtual_file("/", null);

	private final Virtual_file parent;
	private final CharSequence name;
	/**
	 * Computed once from the parent's hash and the name, so equals can reject a mismatch before
	 * walking the parent chain.
	 */
	private final int hashCode;

	public Virtual_file(CharSequence virtualFile) {
		// Resolves the string from the root and copies the result, so "a/b" gives the chain / → a
		// → b.
		this(rootFile.getChild(virtualFile));
	}

	public Virtual_file(Virtual_file virtualfile) {
		this.parent = virtualfile.parent;
		this.name = virtualfile.name;
		this.hashCode = virtualfile.hashCode;
	}

	Virtual_file(CharSequence subPathName, Virtual_file parent) {
		this.name = subPathName;
		this.parent = parent;
		// The root's own hash uses 1 in place of a parent hash; each child's hash is 31 times its
		// parent's hash plus its name's hash.
		this.hashCode = 31 * (parent == null ? 1 : parent.hashCode()) + subPathName.hashCode();
	}

	public Virtual_file getChild(CharSequence subPath) {
		Assert.notNull(subPath);
		// Both '/' and '\' split the path. ".." moves up one node, or stays put at the top; any
		// other part becomes a new child. For example, "b/../c" applied to /a goes to /a/b, then
		// back to /a, then to /a/c.
		Iterable<CharSequence> pathParts = StringSplitter.withAnySeparatorOf("/\\").splitThat(subPath);
		Virtual_file childFile = this;
		for (CharSequence name : pathParts) {
			switch (name.toString()) {
			case "..":
				Virtual_file parentFile = childFile.parent;
				childFile = parentFile != null ? parentFile : childFile;
				break;
			default:
				childFile = new Virtual_file(name, childFile);
			}
		}
		return childFile;
	}

	public Object asObjectRepresentation() {
		// The mount is looked up on each call, so a mount added later also applies to nodes that
		// already exist.
		Mount mount = getMount(this);
		return mount.getFileSystem().asObjectRepresentation(mount.getMountPoint(), this);
	}

	@Override
	public ByteSource asByteSource() {
		Mount mount = getMount(this);
		return mount.getFileSystem().asByteSource(mount.getMountPoint(), this);
	}

	@Override
	public CharSequence name() {
		return name;
	}

	@Override
	public CharSequence name_without_extension() {
		return Files.name_without_extension(name());
	}

	@Override
	public ByteTarget asByteTarget() {
		Mount mount = getMount(this);
		return mount.getFileSystem().asByteTarget(mount.getMountPoint(), this);
	}

	@Override
	public boolean create() throws IOException {
		Mount mount = getMount(this);
		return mount.getFileSystem().create(mount.getMountPoint(), this);
	}

	@Override
	public boolean mkdirs() {
		Mount mount = getMount(this);
		// mkdirs, exists and is_directory return false when no mount covers the node.
		return mount != null && mount.getFileSystem().mkdirs(mount.getMountPoint(), this);
	}

	public boolean has_mount() {
		return getMount(this) != null;
	}

	@Override
	public boolean delete() {
		Mount mount = getMount(this);
		return mount.getFileSystem().delete(mount.getMountPoint(), this);
	}

	@Override
	public long last_modification() {
		Mount mount = getMount(this);
		return mount.getFileSystem().last_modification(mount.getMountPoint(), this);
	}

	public String getName() {
		return name.toString();
	}

	@Override
	public Virtual_file parent() {
		return parent;
	}

	public Physical_file to_physical_file() {
		Mount mount = getMount(this);
		return mount.getFileSystem().getFile(mount.getMountPoint(), this);
	}

	/**
	 * Builds the path by recursing up to the root. A '/' is added only below top level and only
	 * when the text does not already end in one: "/" plus "a" gives "/a", then "/a" plus "b" gives
	 * "/a/b".
	 */
	public CharSequence getPath() {
		StringBuilder path = new StringBuilder();
		Virtual_file currentNode = parent;
		if (currentNode == null) {
			return this.name;
		}
		path.append(currentNode.getPath());
		if (currentNode.parent != null && path.charAt(path.length() - 1) != '/') {
			path.append('/');
		}
		path.append(this.name);
		return path.toString();
	}

	@Override
	public boolean exists() {
		Mount mount = getMount(this);
		if (mount != null) {
			boolean exist = mount.getFileSystem().exists(mount.getMountPoint(), this);
			return mount != null && exist;
		}
		return false;
	}

	@Override
	public boolean is_directory() {
		Mount mount = getMount(this);
		return mount != null && mount.getFileSystem().isDirectory(mount.getMountPoint(), this);
	}

	public CharSequence pathNameRelativeTo(Virtual_file ancestor) {
		StringBuilder sb = new StringBuilder();
		try {
			pathNameRelativeTo(ancestor, sb);
			return sb;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the names from just below the ancestor down to this node, joined by '/'. For example,
	 * /x/y/z relative to /x gives "y/z". Reaching a node with no parent raises
	 * IllegalArgumentException through Messages.
	 */
	public void pathNameRelativeTo(Virtual_file ancestor, Appendable sb) throws IOException {
		if (parent == null) {
			Messages.parentIsNotAncestor(ancestor);
		}
		if (equals(ancestor)) {
			return;
		}
		if (!parent.equals(ancestor)) {
			parent.pathNameRelativeTo(ancestor, sb);
			sb.append('/');
		}
		sb.append(name);
	}

	// Mount API

	private final static ConcurrentMap<Virtual_file, Map<String, Mount>> mounts = new ConcurrentHashMap<>();

	/**
	 * Starts at the node and moves up through its parents. At each node it looks up that node's
	 * name in the mount map of its parent. The first match is returned, so the nearest mount hides
	 * any mounts above it.
	 */
	public static Mount getMount(Virtual_file node) {
		Iterator<Virtual_file> path_iterator = new AbstractIterator<Virtual_file>() {

			Virtual_file current = node;

			@Override
			protected Virtual_file computeNext() {
				try {
					return current != null ? current : null;
				} finally {
					current = current != null ? current.parent : null;
				}
			}
		};
		while (path_iterator.hasNext()) {
			Virtual_file next = path_iterator.next();
			Virtual_file parent = next.parent();
			if (parent == null) {
				parent = rootFile;
			}
			Map<String, Mount> mountPoints = mounts.get(parent);
			if (mountPoints != null) {
				Mount mount = mountPoints.get(next.getName());
				if (mount != null) {
					return mount;
				}
			}
		}
		return null;
	}

	/**
	 * Creates a new mount mapping.
	 */
	public static Mount mountPhysicalFile(Physical_file physicalResource, Virtual_file virtualMountPath) {
		return mount(new Physical_file_system(physicalResource), virtualMountPath);
	}

	/**
	 * Creates a new mount mapping.
	 */
	public static Mount mount(FileSystem filesystem, Virtual_file mountPoint) {
		// Mounts are stored under the mount point's parent, so the root, which has no parent,
		// cannot be mounted.
		Virtual_file parent = mountPoint.parent();
		if (parent == null) {
			throw new IllegalArgumentException(
					"given mountPoint equals root file system, this is not allowed");
		}
		String mountPointName = mountPoint.getName();
		Mount mount = new Mount(filesystem, mountPoint);
		Map<String, Mount> mountPoints = mounts.get(parent);
		if (mountPoints == null) {
			// The first mount under a parent is stored as a singleton map. Later mounts copy the
			// map into a new one and swap it in with replace, so the stored map is never changed
			// in place. If putIfAbsent loses a race, mountPoints holds the winner's map and the
			// code goes on to the copy step. Mounting the same name again replaces the earlier
			// mount.
			if ((mountPoints = mounts.putIfAbsent(parent, Collections.singletonMap(mountPointName, mount))) == null) {
				return mount;
			}
		}
		Map<String, Mount> newMountPoints = new HashMap<>(mountPoints);
		newMountPoints.put(mountPointName, mount);
		// The replacement happens only while the stored map is still the one that was copied,
		// otherwise the mount is tried again against the current map.
		if (!mounts.replace(parent, mountPoints, newMountPoints)) {
			return mount(filesystem, mountPoint);
		}

		return mount;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return AbstractIterable.from('"', getPath(), '"').join().toString();
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return hashCode;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof Virtual_file ? equals((Virtual_file) obj) : false);
	}

	public boolean equals(Virtual_file other) {
		if (other == this) {
			return true;
		}
		// Comparing the hash and the name first avoids the recursive comparison of parents in most
		// mismatches.
		if (other == null || hashCode != other.hashCode || !name.equals(other.name)) {
			return false;
		}
		return (parent != null && parent.equals(other.parent)) || (other.parent == null);
	}

	/**
	 * Pairs a FileSystem with the node it is mounted at; every delegated call receives that node
	 * so it can work out relative paths.
	 */
	public static class Mount {

		private final FileSystem fileSystem;
		private final Virtual_file mountPoint;

		Mount(FileSystem fileSystem, Virtual_file mountPoint) {
			this.fileSystem = fileSystem;
			this.mountPoint = mountPoint;
		}

		/**
		 * @return the fileSystem
		 */
		public FileSystem getFileSystem() {
			return fileSystem;
		}

		/**
		 * @return the mountPoint
		 */
		public Virtual_file getMountPoint() {
			return mountPoint;
		}
	}

	static class Messages {

		static void parentIsNotAncestor(Virtual_file ancestor) {
			throw new IllegalArgumentException(String.format(
					"Given parent (%s) is not an ancestor from this virtual file", ancestor));
		}
	}
}
