/*
 * Shows a full-screen map with a red path joining three fixed points, all built in code in
 * onCreate without a layout resource. Tiles come from a basic provider using the Mapnik source and
 * are added as an overlay. The path overlay is added after it, so it is drawn above the tiles.
 */
package com.garlabex.map;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

public class ShowTheMap extends Activity {
	 
	private MapTileProviderBasic mProvider;
	private TilesOverlay mTilesOverlay;	 
	private MapView mOsmv;
	             
	     @Override
         public void onCreate(Bundle savedInstanceState) {
	         super.onCreate(savedInstanceState);               
	         
	         //Init relative layout
	         RelativeLayout rl = new RelativeLayout(this);

	         //Init map
	         mOsmv = new MapView(this, 256);
	         // The map fills the whole RelativeLayout in both directions.
	         rl.addView(mOsmv, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
	         //Zoom controls
	         mOsmv.setBuiltInZoomControls(true);
	         
	         //tile provider for osm maps
	         mProvider = new MapTileProviderBasic(this.getApplicationContext());
	         
	         mProvider.setTileSource(TileSourceFactory.MAPNIK);
	         mTilesOverlay = new TilesOverlay(mProvider, this.getBaseContext());
		     mOsmv.getOverlays().add(mTilesOverlay);
	         
	         //route representation
		     PathOverlay pathOverlay = new PathOverlay(Color.RED, this);
		    
		     pathOverlay.addPoint(new GeoPoint(40.507015, -73.756904));
		     
		     pathOverlay.addPoint(new GeoPoint(40.512236, -73.137549));
		     
		     pathOverlay.addPoint(new GeoPoint(40.216114, -73.626441));
		     
		     mOsmv.getOverlays().add(pathOverlay);
		     
		     // The view is centred on the second point of the path at zoom level 9.
		     mOsmv.getController().setCenter( new GeoPoint(40.512236, -73.137549));
		     mOsmv.getController().setZoom(9);	         
	         
	         setContentView(rl);                
	     }
}
