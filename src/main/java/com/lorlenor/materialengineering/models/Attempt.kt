/*
 * Holds one quiz attempt's results and moves it between Android components as a Parcelable.
 * writeToParcel flattens the fields in a fixed order, and Creator.createFromParcel reads them back
 * in that same order, so adding, removing or reordering a field means changing both methods
 * together. Nullable numbers and booleans are prefixed with an int presence flag, while strings
 * and dates go through Parcel writers that accept null.
 */
package com.lorlenor.materialengineering.models

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class Attempt (
    val id: String? = null,
    var userId: String? = null,
    val chapterId: String? = null,
    val topicId: String? = null,
    val topicTitle: String? = null,
    val timeTaken: Long? = null,
    val accuraccy: Int = 0,
    val correct_answers: Int? = null,
    val skipped_answers: Int? = null,
    val wrong_answers: Int? = null,
    val active: Boolean? = null,
    val calculation: Boolean? = null,
    val createdAt: Date? = null,
    val updatedAt: Date? = null,
    val resetAt: Date? = null
    ) : Parcelable {

    /**
     * Returns 0 because no field is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in Creator, or every later value shifts.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(userId)
        dest.writeString(chapterId)
        dest.writeString(topicId)
        dest.writeString(topicTitle)
        // A flag of 0 means null and nothing follows; otherwise 1 is written, then the value, so
        // timeTaken 4200 writes 1 and then 4200L.
        if(timeTaken == null){
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(timeTaken)
        }
        // accuraccy is non-null, so it is written bare with no flag.
        dest.writeInt(accuraccy)
        if(correct_answers == null){
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(correct_answers)
        }
        if(skipped_answers == null){
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(skipped_answers)
        }
        if(wrong_answers == null){
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(wrong_answers)
        }
        // Booleans take two ints, the flag and then 1 or 0, so active = false writes 1, 0.
        if(active == null){
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if(active) 1 else 0 )
        }
        if(calculation == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if(calculation) 1 else 0)
        }
        // Dates are written as Serializable, which also accepts null.
        dest.writeSerializable(createdAt)
        dest.writeSerializable(updatedAt)
        dest.writeSerializable(resetAt)
    }

    class Creator : Parcelable.Creator<Attempt> {
        override fun createFromParcel(parcel: Parcel): Attempt {
            // Nullable fields are preceded by a presence flag (0 = null)
            return Attempt(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readSerializable() as Date?,
                parcel.readSerializable() as Date?,
                parcel.readSerializable() as Date?
            )
        }

        override fun newArray(size: Int): Array<Attempt?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Attempt> = Creator()
    }
}
