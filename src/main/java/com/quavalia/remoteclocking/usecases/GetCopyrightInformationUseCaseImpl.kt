package com.quavalia.remoteclocking.usecases

import com.quavalia.core.domain.usecases.GetCopyrightInformationUseCase
import java.util.Calendar

class GetCopyrightInformationUseCaseImpl : GetCopyrightInformationUseCase {
    override fun execute(): String {
        // The year comes from the default time zone, so the text moves to the new year without a
        // rebuild.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val owner = "Example Corp"

        return "© $year $owner. All Rights Reserved."
    }
}
