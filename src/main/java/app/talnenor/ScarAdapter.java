/*
 * Builds interstitial, banner and rewarded ad loaders that share one TAUserState created from the
 * given id. Each load starts inside a Runnable handed to l_2.a. Interstitial and rewarded loaders
 * are put into b under their ad unit id once they report loaded. Banners load with no listener and
 * are not put into b.
 */
package app.talnenor;

import adunit.AdLoadListener;
import adunit.AdUnit;

import android.content.Context;
import android.widget.RelativeLayout;

import ads.BannerAd;
import ads.InterstitialAd;
import ads.RewardedAd;

import signals.SignalCollector;

import com.unity3d.scar.adapter.common.d_2;
import com.unity3d.scar.adapter.common.f_2;
import com.unity3d.scar.adapter.common.g_2;
import com.unity3d.scar.adapter.common.h_2;
import com.unity3d.scar.adapter.common.i;
import com.unity3d.scar.adapter.common.k_2;
import com.unity3d.scar.adapter.common.l_2;

import userinfo.UserStateInfo;

import userstate.TAUserState;

public class ScarAdapter extends k_2 implements f_2 {
    private TAUserState userState;

    public ScarAdapter(
        d_2 talneNorInitializeConfig,
        String _tanpid) {
        super(talneNorInitializeConfig);
        // The same TAUserState goes to the SignalCollector assigned to a and to every loader built
        // below.
        userState = new TAUserState(
            new UserStateInfo(_tanpid) );

        a =
            new SignalCollector(userState);
    }

    @Override
    public void d(
        Context context,
        AdUnit adUnit,
        h_2 adFactory) {
        InterstitialAd loader =
            new InterstitialAd(
                context, userState,
                adUnit, d,
                adFactory);

        // This method adds the loader to b only after onAdLoaded, so a unit that fails to load
        // gets no entry from it.
        l_2.a(
            new Runnable() {
            @Override
            public void run() {
                loader.load(
                    new AdLoadListener() {
                    @Override
                    public void onAdLoaded() {
                        ScarAdapter.this.b.put(adUnit.getId(), loader); }
                    });
                } });
        }

    @Override
    public void f(
        Context context,
        RelativeLayout relativeLayout,
        AdUnit adUnit,
        int width, int height,
        g_2 adFactory) {
        BannerAd loader =
            new BannerAd(
                context, relativeLayout,
                userState, adUnit,
                width, height,
                d, adFactory);

        l_2.a(
            new Runnable() {
            @Override
            public void run() {
                // Passing null gives no load listener, so banner loaders are not recorded in b.
                loader.load(null); } });

        }

    @Override
    public void g(
        Context context,
        AdUnit adUnit,
        i adFactory) {
        RewardedAd loader =
            new RewardedAd(
                context, userState,
                adUnit, d,
                adFactory);

        l_2.a(
            new Runnable() {
            @Override
            public void run() {
                loader.load(
                    new AdLoadListener() {
                    @Override
                    public void onAdLoaded() {
                        // As with interstitials, the rewarded loader is put into b under its ad
                        // unit id once it has loaded.
                        ScarAdapter.this.b.put(adUnit.getId(), loader); }
                    });
                } });
        }
    }
