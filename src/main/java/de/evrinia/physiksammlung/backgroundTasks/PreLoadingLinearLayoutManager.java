package de.evrinia.physiksammlung.backgroundTasks;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;

/**
 * Ein LinearLayoutManager, der über den sichtbaren Bereich hinaus vorlädt, um das Scrollen flüssiger zu machen.
 */
public class PreLoadingLinearLayoutManager extends LinearLayoutManager {
    /**
     * Default multiplier used by the one-argument and three-argument constructors.
     */
    private int preLoadCount = 1;
    /**
     * Created lazily and cached. It is set to null after setOrientation(int) so that the next call rebuilds it.
     */
    private OrientationHelper orientationHelper;

    public PreLoadingLinearLayoutManager(Context context) {
        super(context);
    }

    public PreLoadingLinearLayoutManager(Context context, int preLoadCount) {
        super(context);
        this.preLoadCount = preLoadCount;
    }

    public PreLoadingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        if (orientationHelper == null) {
            orientationHelper = OrientationHelper.createOrientationHelper(this, getOrientation());
        }
        //Zusätzlicher Layoutbereich: ein Vielfaches des verfügbaren Bereichs wird vorgeladen
        return orientationHelper.getTotalSpace() * preLoadCount;
    }

    @Override
    public void setOrientation(int orientation) {

        // The cached helper is dropped only after the superclass call, so the next
        // getExtraLayoutSpace(RecyclerView.State) rebuilds it from getOrientation().
        super.setOrientation(orientation);
        //Der OrientationHelper muss bei der nächsten Verwendung neu erstellt werden
        orientationHelper = null;
    }

}
