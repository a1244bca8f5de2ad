/*
 * Holds one session record whose fields may all be null, plus a mutable builder that fills them in
 * step by step. Each setter stores its value and returns the same builder so calls chain, and
 * build copies the current values into a new record.
 */
package com.solvonex.memasik.data

data class SessionEvent(
	val client : String?,
	val country : String?,
	val deviceId : String?,
	val deviceModel : String?,
	val deviceOS : String?,
	val deviceScreenHeight : Int?,
	val deviceScreenWidth : Int?,
	val eventType : String?,
	val language : String?,
	val regions : List<Region>?,
	val type : String?
) {
	/**
	 * Every field starts as null, so any setter left uncalled leaves that field null in the built
	 * record; as a data class, the builder also gets copy and value equality.
	 */
	data class Builder(
		var client : String? = null,
		var country : String? = null,
		var deviceId : String? = null,
		var deviceModel : String? = null,
		var deviceOS : String? = null,
		var deviceScreenHeight : Int? = null,
		var deviceScreenWidth : Int? = null,
		var eventType : String? = null,
		var language : String? = null,
		var regions : List<Region>? = null,
		var type : String? = null
	) {
		fun client(client : String?) = apply { this.client = client }
		fun country(country : String?) = apply { this.country = country }
		fun deviceId(deviceId : String?) = apply { this.deviceId = deviceId }
		fun deviceModel(deviceModel : String?) = apply { this.deviceModel = deviceModel }
		fun deviceOS(deviceOS : String?) = apply { this.deviceOS = deviceOS }
		fun deviceScreenHeight(deviceScreenHeight : Int?) = apply { this.deviceScreenHeight = deviceScreenHeight }
		fun deviceScreenWidth(deviceScreenWidth : Int?) = apply { this.deviceScreenWidth = deviceScreenWidth }
		fun eventType(eventType : String?) = apply { this.eventType = eventType }
		fun language(language : String?) = apply { this.language = language }
		fun regions(regions : List<Region>?) = apply { this.regions = regions }
		fun type(type : String?) = apply { this.type = type }
		/**
		 * Values are passed by position in the record's declared order, so reordering either
		 * property list means updating this call; the builder can build again afterwards.
		 */
		fun build() = SessionEvent(
			client,
			country,
			deviceId,
			deviceModel,
			deviceOS,
			deviceScreenHeight,
			deviceScreenWidth,
			eventType,
			language,
			regions,
			type
		)
	}
}
