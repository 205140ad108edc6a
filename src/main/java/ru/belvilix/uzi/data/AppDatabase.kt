/*
 * Room database over the cards and segments tables at schema version 2. Upgrading from version 1
 * adds five nullable metadata columns to cards. Opening it on a lower version wipes and recreates
 * the tables.
 */
package ru.belvilix.uzi.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [Card::class, Segment::class],
    version = 2,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cardDao(): CardDao
    abstract fun segmentDao(): SegmentDao

    companion object {
        // v1 -> v2: added metadata (age/workplace/device) + pdfUrl/conclusionDraft
        // to cards. All additive nullable columns -> simple ALTER TABLE.
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // Nullable columns with no default, so existing rows get NULL. Names and types must
            // match Card's fields, or Room's schema check fails on open.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE cards ADD COLUMN patientAge INTEGER")
                db.execSQL("ALTER TABLE cards ADD COLUMN workplace TEXT")
                db.execSQL("ALTER TABLE cards ADD COLUMN device TEXT")
                db.execSQL("ALTER TABLE cards ADD COLUMN pdfUrl TEXT")
                db.execSQL("ALTER TABLE cards ADD COLUMN conclusionDraft TEXT")
            }
        }

        /**
         * The application context keeps no Activity alive. Room throws on an upgrade with no
         * migration path.
         */
        fun build(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "uzi.db",
            )
                .addMigrations(MIGRATION_1_2)
                .fallbackToDestructiveMigrationOnDowngrade()
                .build()
        }
    }
}
