/*
 * Runs once per process before any screen is created. It registers the Parse model subclasses,
 * connects Parse to the server named in the manifest meta-data, prepares the shared image loader
 * with two display presets, sets the default font, restores the saved favorites and starts loading
 * the remote Configuration row. Screens read the results through the public static fields and
 * getters, so these hold values only after onCreate has run.
 */
package com.obtero.istibdel;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obtero.istibdel.model.Annonce;
import com.obtero.istibdel.model.Category;
import com.obtero.istibdel.model.Comment;
import com.obtero.istibdel.model.Exchange;
import com.obtero.istibdel.model.Purchase;
import com.obtero.istibdel.model.Rating;
import com.obtero.istibdel.model.Report;
import com.obtero.istibdel.model.Tag;
import com.obtero.istibdel.model.User;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/** Sets up Parse, the image loader, fonts and the shared state the screens read. */
public class IstibdelApplication extends Application {
    public static ImageLoader imageLoader;
    public static DisplayImageOptions optionsPost;
    public static DisplayImageOptions optionsAvatar;
    public static ParseObject tableConfiguration;
    /**
     * Holds the object ids restored from the JSON string array saved under the list_favorite
     * preference. It starts empty, so a first launch with nothing saved gives an empty list, not
     * null.
     */
    public static ArrayList<String> listFavoriteObject = new ArrayList<>();

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static DisplayImageOptions getOptionsPost() {
        return optionsPost;
    }

    public static ParseObject getTableConfiguration() {
        return tableConfiguration;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Subclasses are registered before Parse.initialize so that queries and pointer fetches
        // return Annonce, User and the other model types instead of plain ParseObject.
        ParseObject.registerSubclass(Annonce.class);
        ParseObject.registerSubclass(Category.class);
        ParseObject.registerSubclass(Comment.class);
        ParseObject.registerSubclass(Exchange.class);
        ParseObject.registerSubclass(Purchase.class);
        ParseObject.registerSubclass(Rating.class);
        ParseObject.registerSubclass(Report.class);
        ParseObject.registerSubclass(Tag.class);
        ParseObject.registerSubclass(User.class);
        Bundle meta;
        try {
            // The application id and server URL come from the manifest meta-data. If the app's own
            // package can't be found, the exception is rethrown unchecked and the process stops
            // before Parse starts.
            meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(meta.getString("com.parse.APPLICATION_ID"))
                .server(meta.getString("com.parse.SERVER_URL"))
                .build());

        // The loader singleton must be initialised before any displayImage call; imageLoader keeps
        // the same instance for static access.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        imageLoader = ImageLoader.getInstance();
        // Both presets cache in memory and on disk. They differ only in the placeholder shown
        // while loading.
        optionsPost = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.bg_rounded_grey)
                .cacheInMemory(true).cacheOnDisk(true).build();
        optionsAvatar = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_profile)
                .cacheInMemory(true).cacheOnDisk(true).build();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/agcregular.ttf").setFontAttrId(R.attr.fontPath).build());

        String json = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.list_favorite), null);
        if (json != null) listFavoriteObject.addAll(Arrays.asList(new Gson().fromJson(json, String[].class)));

        // The query runs in the background. tableConfiguration stays null until the first
        // Configuration row arrives, so readers must allow for null.
        ParseQuery.getQuery("Configuration").getFirstInBackground((object, e) -> tableConfiguration = object);
    }
}
