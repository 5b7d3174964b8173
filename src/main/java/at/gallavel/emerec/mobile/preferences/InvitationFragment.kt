/*
 * Loads the account's invitations, keeps the accepted ones in the list the adapter shows, and asks
 * about the first open one in a dialog. Each answer is posted and the list is reloaded. Each
 * reload stores the org name and the session counts, then either asks about the next open
 * invitation or, after an acceptance during onboarding, moves the onboarding on. Every request
 * runs on an io thread and reports on the main thread, and results are dropped once the fragment
 * is no longer added.
 */
package at.gallavel.emerec.mobile.preferences

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.gallavel.emerec.mobile.MainActivity
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.model.OrgInviteResponseParameters
import at.gallavel.emerec.mobile.model2.OrgInvitation
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.onboarding.OnboardingActivity
import at.gallavel.emerec.mobile.onboarding.ProfilePictureFragment
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import rx.Single
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The organisation invitations from data/OrgInvitations: each open one is offered for accepting or
 * declining, accepted ones are listed with a button to decline them. Hosted by SettingsActivity and
 * by OnboardingActivity (startFromOnboarding), where an accepted invitation continues the onboarding.
 */
class InvitationFragment : Fragment() {

    /**
     * The adapter holds this same list, so it is cleared and refilled instead of replaced; a new
     * list would leave the adapter showing the old entries.
     */
    private val accepted = ArrayList<OrgInvitation>()
    private lateinit var adapter: InvitationAdapter

    companion object {
        fun newInstance(startFromOnboarding: Boolean): InvitationFragment {
            val fragment = InvitationFragment()
            fragment.arguments = Bundle().apply { putBoolean("EXTRA_START_FROM_ONBOARDING", startFromOnboarding) }
            return fragment
        }
    }

    /**
     * Each access builds a new Retrofit client against the API URL.
     */
    private val api: EmerecApi
        get() = RetrofitFactory.instance.createRetrofit(requireContext(), AppConfig.getApiUrl(requireContext())).create(EmerecApi::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_invitation, container, false)
        (activity as AppCompatActivity).supportActionBar?.setTitle(R.string.pref_invitation_title)
        adapter = InvitationAdapter(accepted, requireContext())
        // Tapping an accepted invitation declines it. A negative position is ignored.
        adapter.setListener { _, position -> if (position >= 0) respond(accepted[position], InvitationStatus.DECLINED) }
        view.findViewById<RecyclerView>(R.id.acceptedInvitesRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@InvitationFragment.adapter
        }
        loadInvitations()
        return view
    }

    /**
     * Results are delivered only while the fragment is added; after it is detached, requireContext
     * and requireView would throw. Errors are printed and shown as the default snackbar.
     */
    private fun <T> Single<T>.onMain(success: (T?) -> Unit) {
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleSubscriber<T>() {
            override fun onSuccess(value: T?) {
                if (isAdded) success(value)
            }

            override fun onError(error: Throwable) {
                error.printStackTrace()
                if (isAdded) AppUtils.showSnackbar(requireContext(), requireView())
            }
        })
    }

    private fun loadInvitations(continueOnboarding: Boolean = false) {
        api.orgInvitations.onMain { invitations ->
            val list = invitations ?: emptyList()
            val open = list.filter { it.confirmationStatus == InvitationStatus.PENDING.ordinal || it.confirmationStatus == InvitationStatus.SENT.ordinal }
            accepted.clear()
            accepted.addAll(list.filter { it.confirmationStatus == InvitationStatus.ACCEPTED.ordinal })
            adapter.notifyDataSetChanged()
            requireView().findViewById<TextView>(R.id.acceptedInvitesPlaceholder).visibility = if (accepted.isEmpty()) View.VISIBLE else View.GONE
            accepted.lastOrNull()?.let { AppPreferences.setOrgName(requireContext(), it.orgName) }
            AppUtils.updateSessionState(requireContext(), open.size, accepted.size, accepted.any { it.isDemoOrg })
            // Only the first open invitation is asked about. Its answer triggers a reload, which
            // asks about the next one, so open invitations are handled one after another.
            if (continueOnboarding) continueOnboarding() else open.firstOrNull()?.let { askForResponse(it) }
        }
    }

    private fun askForResponse(invitation: OrgInvitation) {
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.pref_invitation_title)
                .setMessage(getString(R.string.invitation_question, invitation.orgName))
                .setPositiveButton(R.string.invitation_accept) { _, _ -> respond(invitation, InvitationStatus.ACCEPTED) }
                .setNegativeButton(R.string.invitation_decline) { _, _ -> respond(invitation, InvitationStatus.DECLINED) }
                .show()
    }

    private fun respond(invitation: OrgInvitation, status: InvitationStatus) {
        // The chosen status is sent as its enum ordinal, together with the invitation id.
        api.postOrgInvitationResponse(OrgInviteResponseParameters(invitation.invitationId, status.ordinal)).onMain {
            // The reloaded list records the accepted organisation before the onboarding goes on
            loadInvitations(status == InvitationStatus.ACCEPTED && arguments?.getBoolean("EXTRA_START_FROM_ONBOARDING") == true)
        }
    }

    private fun continueOnboarding() {
        // The cast holds because this is reached only when the fragment was created with
        // startFromOnboarding true.
        val host = activity as OnboardingActivity
        if (!AppPreferences.getOnboardingFinished(host)) {
            host.showFragment(ProfilePictureFragment.newInstance(), false)
        } else {
            startActivity(Intent(host, MainActivity::class.java))
            host.finish()
        }
    }
}
