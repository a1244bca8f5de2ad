package onboarding

import androidx.fragment.app.Fragment
import com.solvonex.memasik.R

/** Page 3 of the onboarding pager in the sign-in screens and the register dialog. */
class OnboardingThirdFragment : Fragment(R.layout.fragment_onboarding_third)
