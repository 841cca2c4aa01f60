/*
 * Chooses a concrete deserializer for provisioning config JSON by looking at the parsed object's
 * keys before decoding. If configVersion is present, the V1 DTO serializer is used. Otherwise
 * decoding goes to the sealed base serializer. Input that is not a JSON object makes jsonObject
 * throw before any branch is chosen.
 */
package com.quavalia.integration.mdm

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

object DeviceProvisioningConfigDeserializer : JsonContentPolymorphicSerializer<DeviceProvisionConfigDto>(DeviceProvisionConfigDto::class) {
    /**
     * Replaces the inherited descriptor with a class descriptor that has no elements and is named
     * after the sealed base type's qualified name.
     */
    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.quavalia.integration.mdm.DeviceProvisionConfigDto")

    // Objects carrying a configVersion key are V1 configs; anything else goes to the sealed class serializer.
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<DeviceProvisionConfigDto> =
        when {
            "configVersion" in element.jsonObject -> DeviceProvisioningConfigV1Dto.serializer()
            else -> DeviceProvisionConfigDto.serializer()
        }
}
