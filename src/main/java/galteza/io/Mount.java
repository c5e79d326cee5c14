package galteza.io;

/**
 * Pairs a FileSystem with the folder it is mounted at; both are fixed at construction.
 */
class Mount {
    
    final protected FileSystem fileSystem;
    
    /**
     * folder at which the file system is mounted
     */
    final protected Virtual_file mountPoint;

    Mount(FileSystem fileSystem, Virtual_file mountPoint) {
        this.fileSystem = fileSystem;
        this.mountPoint = mountPoint;
    }
}
