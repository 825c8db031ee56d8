/* Stand-in (stubs/) for the library type of this name, in the shape that androidx.collection.internal.Lock calls. */
package androidx.room;

import java.util.HashMap;

public class RoomDatabase$MigrationContainer {
    public HashMap mMigrations;
}
