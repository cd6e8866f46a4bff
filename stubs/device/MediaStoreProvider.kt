// Stand-in for the device's media store provider (authority "media"), backed by an SQLite table of
// images. Register it with Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media").
package device

import android.Manifest
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore

class MediaStoreProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  /** The system confirmation that is open: the items it asks about and the values OK applies. */
  private var confirmation: Pair<List<Uri>, ContentValues>? = null

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL(
      "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
        "date_added INTEGER, _size INTEGER NOT NULL DEFAULT 0, relative_path TEXT, " +
        "is_trashed INTEGER NOT NULL DEFAULT 0)",
    )
    return true
  }

  /** Items in the Trash are left out, as on Android 11 and later. */
  override fun query(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?,
  ): Cursor {
    val granted = context!!.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
    if (granted != PackageManager.PERMISSION_GRANTED) {
      throw SecurityException("Reading $uri needs ${Manifest.permission.READ_MEDIA_IMAGES}")
    }
    val id = itemId(uri)
    val where = listOfNotNull("is_trashed = 0", selection?.let { "($it)" }, id?.let { "_id = ?" })
    val args = selectionArgs.orEmpty().toList() + listOfNotNull(id?.toString())
    return db.query("images", projection, where.joinToString(" AND "), args.toTypedArray(), null, null, sortOrder)
  }

  /** A picture saved on the device; date_added is now unless given. */
  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val row = ContentValues(values)
    if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
      row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L)
    }
    val item = ContentUris.withAppendedId(uri, db.insertOrThrow("images", null, row))
    context!!.contentResolver.notifyChange(item, null)
    return item
  }

  /** A picture deleted from the device. */
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
    // Deletes by the id in the URI only, ignoring the selection and its arguments, which
    // MediaStore honours.
    val count = db.delete("images", "_id = ?", arrayOf(itemId(uri).toString()))
    context!!.contentResolver.notifyChange(uri, null)
    return count
  }

  /**
   * Changes nothing and reports 0 rows, where MediaStore applies the update.
   */
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

  /**
   * Always null here; MediaStore answers with the MIME type of the item or collection.
   */
  override fun getType(uri: Uri): String? = null

  override fun shutdown() = db.close()

  /**
   * create_trash_request: returns the PendingIntent that stands for the system confirmation, or
   * throws when an item is no longer on the device.
   */
  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
    // Only the trash request is handled; other MediaStore calls, such as the delete request, give
    // null here.
    if (method != MediaStore.CREATE_TRASH_REQUEST_CALL) return null
    val clip = extras!!.getParcelable(MediaStore.EXTRA_CLIP_DATA, ClipData::class.java)!!
    val values = extras.getParcelable(MediaStore.EXTRA_CONTENT_VALUES, ContentValues::class.java)!!
    val uris = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
    for (uri in uris) {
      require(DatabaseUtils.queryNumEntries(db, "images", "_id = ?", arrayOf(itemId(uri).toString())) > 0) {
        "$uri is not on the device"
      }
    }
    confirmation = uris to values
    val dialog = PendingIntent.getActivity(context, 0, Intent(method), PendingIntent.FLAG_IMMUTABLE)
    return Bundle().apply { putParcelable(MediaStore.EXTRA_RESULT, dialog) }
  }

  /** The person answers the open confirmation: OK applies its is_trashed value, cancel nothing. */
  fun answer(ok: Boolean) {
    val (uris, values) = confirmation ?: return
    confirmation = null
    if (!ok) return
    val trashed = ContentValues().apply {
      put(MediaStore.MediaColumns.IS_TRASHED, values.getAsInteger(MediaStore.MediaColumns.IS_TRASHED))
    }
    for (uri in uris) db.update("images", trashed, "_id = ?", arrayOf(itemId(uri).toString()))
  }

  private fun itemId(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()
}
