package com.quavalia.core.api.device

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializer
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Deserialises device provisioning configs returned by the server.
 *
 * A JSON object that carries a `configVersion` field is read as [DeviceProvisioningConfigV1Dto];
 * anything else falls back to the serializer of [DeviceProvisionConfigDto].
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializer(forClass = DeviceProvisionConfigDto::class)
object DeviceProvisioningConfigDeserializer :
    JsonContentPolymorphicSerializer<DeviceProvisionConfigDto>(DeviceProvisionConfigDto::class) {

    /**
     * Input that is not a JSON object throws here rather than falling back.
     */
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<DeviceProvisionConfigDto> =
        if (element.jsonObject.containsKey("configVersion")) {
            // Only the key's presence is checked, so a null configVersion still lands here and
            // fails to decode as an Int.
            DeviceProvisioningConfigV1Dto.serializer()
        } else {
            // Any object without the key, including {}, is read here.
            DeviceProvisionConfigDto.serializer()
        }
}
