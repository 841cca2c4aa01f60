package com.quavalia.core.data.clocking.nfc

import com.quavalia.core.domain.cardscan.CardScanData
import com.quavalia.core.domain.cardscan.CardScanResult

/**
 * As an expression, this when must cover every CardResult case, so any new case needs a mapping
 * here.
 */
internal fun CardResult.toCardScanResult(): CardScanResult = when (this) {
    is CardResult.Ok -> CardScanResult.Ok(
        CardScanData(
            publicId = data.publicId,
            employeeNumber = data.employeeNumber,
            firstName = data.firstName,
            lastName = data.lastName,
            orgName = data.orgName,
        ),
    )
    CardResult.NotDdConnect -> CardScanResult.NotDdConnect
    is CardResult.ReadFailed -> CardScanResult.ReadFailed(reason)
    CardResult.TagRemoved -> CardScanResult.TagRemoved
}
