/*
 * Declares the singleton-scoped injection graph built from SingletonsModule and ViewModelModule.
 * It exposes members-injection entry points for six activity, fragment and dialog classes. The
 * Application instance is supplied once through the Builder.
 */
package net.ia.iawriter.x.di;

import android.app.Application;

import dagger.BindsInstance;
import dagger.Component;

import javax.inject.Singleton;

import net.ia.iawriter.x.buyDialog.BuyDialog;
import net.ia.iawriter.x.buyDialog.BuyFragment;
import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.filelist.FileListActivity;
import net.ia.iawriter.x.filelist.FsListFragment;
import net.ia.iawriter.x.filelist.TrashFileListFragment;

@Component(modules = {SingletonsModule.class, ViewModelModule.class})
@Singleton
public interface AppComponent {

    void inject(BuyFragment buyFragment);

    void inject(FileListActivity mainActivity);

    void inject(EditorActivity editorActivity);

    void inject(BuyDialog buyDialog);

    void inject(FsListFragment fsListFragment);

    void inject(TrashFileListFragment fsListFragment);

    // The Application is bound here because it is created by the platform, not by the graph.
    @Component.Builder
    interface Builder {

        // BindsInstance should be used for objects that are constructed outside of dagger and provided here.
        @BindsInstance
        Builder application(Application application);

        /**
         * Builds the component; the application must have been set first.
         */
        AppComponent build();
    }
}
