/*
 * A Parcelable row model for lists of folders, views, cameras, recents and titles. Each row holds
 * an id, title, description, type and a private item count. Rows come from the plain constructors,
 * from a CameraModels.CameraItem, or from a Parcel. For a CameraItem, the kind string picks the
 * type and the count becomes a localized plural description. writeToParcel and the Parcel
 * constructor must keep one field order: title, description, count, id, then type ordinal.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.siemens.siveillancevms.R
import app.model.CameraModels
import java.util.UUID

open class ListDataItem: Parcelable {
    enum class ItemType {
        FOLDER,
        VIEW,
        CAMERA,
        RECENT,
        TITLE
    }

    companion object {
        /**
         * Both caches are keyed only by count and shared by all instances, so the first label
         * built for a count is returned for every later Context.
         */
        private val folderLabelCache = HashMap<Int, String>()
        private val cameraLabelCache = HashMap<Int, String>()

        @JvmField
        val CREATOR: Parcelable.Creator<ListDataItem> = object : Parcelable.Creator<ListDataItem> {
            override fun createFromParcel(parcel: Parcel): ListDataItem {
                return ListDataItem(parcel)
            }

            override fun newArray(size: Int): Array<ListDataItem?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Any other string, or null, becomes TITLE; RECENT is never produced here.
         */
        private fun typeOf(kind: String?): ItemType {
            return when (kind) {
                "Folder" -> ItemType.FOLDER
                "View"   -> ItemType.VIEW
                "Camera" -> ItemType.CAMERA
                else     -> ItemType.TITLE
            }
        }

        /**
         * A FOLDER row is labelled with numberOfItems and a VIEW row with numberOfCameras, each
         * with the count formatted in; for example, a folder with count 3 gets the numberOfItems
         * plural for 3. Every other type gets an empty description.
         */
        private fun describe(type: ItemType, count: Int, context: Context): String {
            return when (type) {
                ItemType.FOLDER -> folderLabel(count, context)
                ItemType.VIEW   -> cameraLabel(count, context)
                else            -> ""
            }
        }

        private fun folderLabel(count: Int, context: Context): String {
            return folderLabelCache[count] ?:
            run {
                val label = context.resources.getQuantityString(R.plurals.numberOfItems, count, count)
                folderLabelCache[count] = label
                label
            }
        }

        private fun cameraLabel(count: Int, context: Context): String {
            return cameraLabelCache[count] ?: run {
                val label = context.resources.getQuantityString(R.plurals.numberOfCameras, count, count)
                cameraLabelCache[count] = label
                label
            }
        }
    }

    val id: String
    val description: String
    val title: String
    val type: ItemType
    private val itemCount: Int

    /**
     * A call with only a type and a title resolves here rather than to the defaulted constructor,
     * since Kotlin prefers the candidate that uses no defaults; both give the same fields.
     */
    constructor(type: ItemType, title: String) {
        this.type = type
        this.title = title
        this.id = UUID.randomUUID().toString()
        this.description = ""
        this.itemCount = 0
    }

    constructor(
        type: ItemType,
        title: String = "",
        id: String = UUID.randomUUID().toString(),
        description: String = "",
        itemCount: Int = 0
    ) {
        this.type = type
        this.title = title
        this.id = id
        this.description = description
        this.itemCount = itemCount
    }

    constructor(parcel: Parcel) {
        title = parcel.readString()!!
        description = parcel.readString()!!
        itemCount = parcel.readInt()
        id = parcel.readString()!!
        // This decodes the ordinal written by writeToParcel, so reordering ItemType changes which
        // type an ordinal decodes to.
        type = ItemType.values()[parcel.readInt()]
    }

    constructor(item: CameraModels.CameraItem, context: Context) {
        id = item.id
        title = item.name
        itemCount = item.count

        type = typeOf(item.kind)
        description = describe(type, itemCount, context)
    }

    /**
     * The output shows type, title and id, for example {CAMERA,Lobby,42}; the description and
     * count are left out.
     */
    override fun toString(): String {
        return StringBuffer()
            .append('{')
            .append(type)
            .append(',')
            .append(title)
            .append(',')
            .append(id)
            .append('}').toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeString(description)
        out.writeInt(itemCount)
        out.writeString(id)
        out.writeInt(type.ordinal)
    }
}
