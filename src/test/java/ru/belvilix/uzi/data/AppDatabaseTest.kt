/*
 * Checks that building the database over a file left at schema version 1 keeps the old data. The
 * test closes the app's database and rebuilds the file by hand with the version-1 cards and
 * segments tables and one sent card. It then reads that card through the DAO, expecting its old
 * values kept and every newer column null.
 */
package ru.belvilix.uzi.data

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.belvilix.uzi.app
import ru.belvilix.uzi.blocking

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    @Test
    fun versionOneDatabaseKeepsItsCardsAndGainsNullColumns() {
        // Closed first so the file can be deleted and recreated while nothing holds it open.
        app.db.close()
        app.deleteDatabase("uzi.db")
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("uzi.db"), null).use { db ->
            db.execSQL(
                "CREATE TABLE `cards` (`id` TEXT NOT NULL, `note` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, " +
                    "`updatedAt` INTEGER NOT NULL, `serverId` TEXT, `serverStatus` TEXT, `shareUrl` TEXT, " +
                    "`pageUrl` TEXT, `docxUrl` TEXT, `transcript` TEXT, `errorText` TEXT, " +
                    "`localState` TEXT NOT NULL, PRIMARY KEY(`id`))"
            )
            db.execSQL(
                "CREATE TABLE `segments` (`id` TEXT NOT NULL, `cardId` TEXT NOT NULL, `index` INTEGER NOT NULL, " +
                    "`path` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, " +
                    "`source` TEXT NOT NULL, PRIMARY KEY(`id`))"
            )
            db.execSQL("INSERT INTO cards (id, note, createdAt, updatedAt, serverId, localState) VALUES ('c1', 'old', 1, 2, 's1', 'sent')")
            // Marks the hand-made file as schema version 1, the version AppDatabase.build has to
            // upgrade from.
            db.version = 1
        }

        // blocking runs the DAO call to completion; the !! fails the test if the row was not
        // carried over.
        val card = blocking { AppDatabase.build(app).cardDao().getCard("c1") }!!

        assertEquals("old", card.note)
        assertEquals("s1", card.serverId)
        // The stored text 'sent' must read back as the SENT enum value.
        assertEquals(LocalState.SENT, card.localState)
        assertNull(card.patientAge)
        assertNull(card.workplace)
        assertNull(card.device)
        assertNull(card.pdfUrl)
        assertNull(card.conclusionDraft)
    }
}
