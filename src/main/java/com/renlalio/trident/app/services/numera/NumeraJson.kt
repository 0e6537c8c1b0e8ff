package com.renlalio.trident.app.services.numera

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.joda.time.LocalDate

/** The account server's JSON: dates (dates of birth) travel as yyyy-MM-dd text. */
object NumeraJson {
    @JvmField
    val gson: Gson = GsonBuilder()
        .setDateFormat("yyyy-MM-dd")
        .registerTypeAdapter(LocalDate::class.java, object : TypeAdapter<LocalDate>() {
            override fun write(out: JsonWriter, value: LocalDate?) {
                if (value == null) out.nullValue() else out.value(value.toString())
            }

            override fun read(reader: JsonReader): LocalDate? =
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    LocalDate.parse(reader.nextString())
                }
        })
        .create()
}
