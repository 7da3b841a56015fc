package calrevik.server.user;

/**
* Marker type selecting the package-private constructors of the copy holders
* used by MigrationRunner.
*/
class AccessTag {}
