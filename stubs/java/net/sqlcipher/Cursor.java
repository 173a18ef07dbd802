// Stand-in for SQLCipher's encrypted SQLite (net.sqlcipher, whose library is native Android code only):
// the password is taken and not used, storage is Android's own SQLite. SQLCipher's cursor type.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
