/*
 * Turns the "activity" intent extra, which FragmentHelper.startActivity puts on intents aimed at
 * this activity, into a new fragment instance returned from the createFragment override. Fixed
 * keys map to known fragment classes. Only the "informationlist" key also reads the "type" extra,
 * which FragmentHelper.startActivityWithType sets, and passes it on as an argument. Any other
 * value is taken as a fully qualified fragment class name and created through reflection.
 */
package nl.jalsatia.social.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import nl.jalsatia.social.custom.retailvista.BarcodeFragment;
import nl.jalsatia.social.custom.retailvista.ReceiptFragment;
import nl.jalsatia.social.custom.retailvista.ReceiptListFragment;
import nl.jalsatia.social.custom.top50.Top50ListFragment;
import nl.jalsatia.social.custom.top50.Top50SongFragment;
import nl.jalsatia.social.custom.totalwash.TotalWashCardFragment;
import nl.jalsatia.social.fragments.BrowserFragment;
import nl.jalsatia.social.fragments.CatalogFragment;
import nl.jalsatia.social.fragments.CatalogItemFragment;
import nl.jalsatia.social.fragments.CatalogMapFragment;
import nl.jalsatia.social.fragments.ContactFragment;
import nl.jalsatia.social.fragments.HistoryListFragment;
import nl.jalsatia.social.fragments.InformationFragment;
import nl.jalsatia.social.fragments.InformationListFragment;
import nl.jalsatia.social.fragments.LocalInfoListFragment;
import nl.jalsatia.social.fragments.MessagesFragment;
import nl.jalsatia.social.fragments.QuestionFragment;
import nl.jalsatia.social.fragments.QuestionListFragment;
import nl.jalsatia.social.fragments.TimerFragment;
import nl.jalsatia.social.login.AccountFragment;
import nl.jalsatia.social.login.LoginFragment;
import nl.jalsatia.social.login.ProfileItemListFragment;
import nl.jalsatia.social.loyalty.LoyaltyFragment;
import nl.jalsatia.social.viewtopay.BarcodeScannerFragment;

public class BasePortraitActivity extends SocialFragmentActivity {
    @Override
    protected Fragment createFragment() {
        // The extra is null when the intent lacks it; each comparison puts the literal first, so a
        // null extra matches no key and reaches the reflective fallback at the end.
        final String activity = getIntent().getStringExtra("activity");
        Fragment fragment = null;

        if("account".equals(activity)) {
            fragment = new AccountFragment();
        } else if("login".equals(activity)) {
            fragment = new LoginFragment();
        } else if("messages".equals(activity)) {
            fragment = new MessagesFragment();
        } else if("catalog".equals(activity)) {
            fragment = new CatalogFragment();
        } else if("contact".equals(activity)) {
            fragment = new ContactFragment();
        } else if("catalogitem".equals(activity)) {
            fragment = new CatalogItemFragment();
        } else if("information".equals(activity)) {
            fragment = new InformationFragment();
        } else if("informationlist".equals(activity)) {
            // This is the only branch that gives its fragment arguments; the bundle carries the
            // list type.
            final Bundle infoBundle = new Bundle();
            String informationType = getIntent().getStringExtra("type");
            // A missing or null "type" extra falls back to "news", so the list fragment always
            // receives a non-null type.
            if(informationType == null) {
                informationType = "news";
            }
            infoBundle.putString("type", informationType);

            // The contest list is created by class name through reflection. If that class cannot
            // be found or instantiated, the exception is printed and fragment stays null.
            if("freshfm_contest".equals(informationType)) {
                // FreshFM contest list, loaded by name
                try {
                    fragment = (Fragment) Class.forName("nl.freshfm.ContestListFragment").newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                fragment = new InformationListFragment();
            }

            // The reflective path can leave fragment null, so the arguments are set only when a
            // fragment exists; either fragment kind gets the same "type" bundle.
            if(fragment != null) {
                fragment.setArguments(infoBundle);
            }
        } else if("question".equals(activity)) {
            fragment = new QuestionFragment();
        } else if("questionlist".equals(activity)) {
            fragment = new QuestionListFragment();
        } else if("historylist".equals(activity)) {
            fragment = new HistoryListFragment();
        } else if("top50".equals(activity)) {
            fragment = new Top50ListFragment();
        } else if("top50song".equals(activity)) {
            fragment = new Top50SongFragment();
        } else if("scanner".equals(activity)) {
            fragment = new BarcodeScannerFragment();
        } else if("browser".equals(activity)) {
            fragment = new BrowserFragment();
        } else if ("loyalty".equals(activity)) {
            fragment = new LoyaltyFragment();
        } else if("washcard".equals(activity)) {
            fragment = new TotalWashCardFragment();
        } else if("timer".equals(activity)) {
            fragment = new TimerFragment();
        } else if("barcode".equals(activity)) {
            fragment = new BarcodeFragment();
        } else if("receiptList".equals(activity)) {
            fragment = new ReceiptListFragment();
        } else if("receipt".equals(activity)) {
            fragment = new ReceiptFragment();
        } else if("catalogmap".equals(activity)) {
            fragment = new CatalogMapFragment();
        } else if("localinfo".equals(activity)) {
            fragment = new LocalInfoListFragment();
        } else if("profileItemList".equals(activity)) {
            fragment = new ProfileItemListFragment();
        } else {
            // Otherwise the extra is taken as a fragment class name
            try {
                // newInstance needs an accessible no-argument constructor. A null or unknown name,
                // a failing constructor or a class that is not a Fragment all throw; the exception
                // is caught and printed, and fragment stays null.
                fragment = (Fragment) Class.forName(activity).newInstance();
            }
            catch (Exception e) {e.printStackTrace();}
        }

        // May be null in the fallback and contest cases described above.
        return fragment;

    }
}
