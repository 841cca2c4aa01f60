/*
 * Holds composable lambdas as shared fixed values, each drawing RegisterFaceTemplateDialog in one
 * set state with empty callbacks, or drawing a Surface around such a lambda. The states shown are
 * Capturing, Processing, Success and Failure. Each wrapper reads an earlier field. Object fields
 * initialise in declaration order, so a wrapper must stay below the lambda it wraps, or it would
 * capture a field that is not yet set.
 */
package com.quavalia.biometrics.presentation.common

import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.biometrics.presentation.face_template_manager.RegistrationProcessState
import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason
import com.quavalia.core.domain.authenticator.FaceRegistrationFrameAssessmentResult
import com.quavalia.core.domain.authenticator.FaceRegistrationServiceState
import com.quavalia.core.domain.authenticator.FaceRegistrationTargetProfile
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.presentation.designsystem.FlipCamera

internal object `ComposableSingletons$RegisterFaceTemplateDialogKt` {
  internal val `lambda$2090158087`: @Composable () -> Unit = @Composable {
    // Null is passed as the content description, so this icon has no spoken label.
    Icon(FlipCamera, null)
  }

  internal val `lambda$-1108125403`: @Composable () -> Unit = @Composable {
    // Only the Capturing case gets a non-null Registering service state with the ProfileForward
    // target and false as the sixth argument. The other cases pass null and true.
    RegisterFaceTemplateDialog(RegistrationProcessState.Capturing,
        FaceRegistrationServiceState.Registering(
            Employee("", "", true, true, 123, "", "", "", "", "", ""),
            FaceRegistrationTargetProfile.ProfileForward),
        FaceRegistrationFrameAssessmentResult.Waiting,
        true,
        "front",
        false,
        {  },
        {  },
        {  },
        {  },
        {  })
  }

  internal val `lambda$-1487307936`: @Composable () -> Unit = @Composable {
    // Shows the Capturing dialog inside a default Material Surface.
    Surface(content = `lambda$-1108125403`)
  }

  internal val `lambda$-1455628065`: @Composable () -> Unit = @Composable {
    RegisterFaceTemplateDialog(RegistrationProcessState.Processing,
        null,
        FaceRegistrationFrameAssessmentResult.Waiting,
        true,
        "front",
        true,
        {  },
        {  },
        {  },
        {  },
        {  })
  }

  internal val `lambda$-325384700`: @Composable () -> Unit = @Composable {
    Surface(content = `lambda$-1455628065`)
  }

  internal val `lambda$-261392027`: @Composable () -> Unit = @Composable {
    RegisterFaceTemplateDialog(RegistrationProcessState.Success(0L),
        null,
        FaceRegistrationFrameAssessmentResult.Waiting,
        true,
        "front",
        true,
        {  },
        {  },
        {  },
        {  },
        {  })
  }

  internal val `lambda$-136647072`: @Composable () -> Unit = @Composable {
    Surface(content = `lambda$-261392027`)
  }

  internal val `lambda$-256269561`: @Composable () -> Unit = @Composable {
    RegisterFaceTemplateDialog(
        RegistrationProcessState.Failure(
            FaceRegistrationCaptureFailureReason.AlreadyRegisteredToAnotherEmployee("123", 123)),
        null,
        FaceRegistrationFrameAssessmentResult.Waiting,
        true,
        "front",
        true,
        {  },
        {  },
        {  },
        {  },
        {  })
  }

  internal val `lambda$-294140820`: @Composable () -> Unit = @Composable {
    Surface(content = `lambda$-256269561`)
  }

  internal val `lambda$-169395865`: @Composable () -> Unit = @Composable {
    // This wraps a lambda that is already wrapped in a Surface, so the Failure dialog sits inside
    // two nested Surfaces.
    Surface(content = `lambda$-294140820`)
  }
}
