/*
 * Builds an osmdroid tile provider chain that looks for each tile first in the on-disk tile cache,
 * then in any MBTiles archives found in the app's map directory, and last from the network. The
 * three-argument constructor assembles the chain. The shorter constructors only supply a register
 * receiver, a network check and the default tile source. updateArchiveProvider rescans the
 * directory and replaces the archive stage while keeping the downloader at the end of the list.
 */
package com.dravirex.engine.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dravirex.engine.common.DravirexEngineCommon;

import java.io.File;
import java.io.FilenameFilter;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class DravirexEngineMapTileSource extends MapTileProviderArray implements IMapTileProviderCallback{

	/**
	 * Stays null when the map directory holds no .mbtiles file, in which case the chain has only
	 * two providers.
	 */
	MapTileFileArchiveProvider archiveProvider = null;
	MapTileDownloader downloaderProvider = null;
	/**
	 * Kept so updateArchiveProvider can rebuild the archive stage with the same receiver and tile
	 * source the constructor used.
	 */
	IRegisterReceiver pRegisterReceiver= null;
	ITileSource pTileSource = null;
	
    /**
     * Zoom range comes from DravirexEngineCommon, not from the tile source.
     */
    @Override
    public int getMaximumZoomLevel() {
            return DravirexEngineCommon.MAP_MAX_ZOOMLEVEL;
    }

    @Override
    public int getMinimumZoomLevel() {
            return DravirexEngineCommon.MAP_MIN_ZOOMLEVEL;
    }
    
	/**
	 * Creates a SimpleRegisterReceiver and a NetworkAvailabilityCheck and uses
	 * {@link TileSourceFactory#DEFAULT_TILE_SOURCE } as the tile source.
	 * 
	 * @param pContext
	 */
	public DravirexEngineMapTileSource(final Context pContext) {
		this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE);
	}

	/**
	 * Creates a SimpleRegisterReceiver and NetworkAvailabilityCheck.
	 * 
	 * @param pContext
	 * @param aTileSource
	 */
	public DravirexEngineMapTileSource(final Context pContext, final ITileSource aTileSource) {
		this(new SimpleRegisterReceiver(pContext), new NetworkAvailabliltyCheck(
				pContext), aTileSource);
	}

	/**
	 * Provides a list of TileProviders to access the tiles. The tile proviers
	 * are:
	 * <ul>
	 * <li>a cache (disk storage for downloaded tiles)</li>
	 * <li>local offline sources</li>
	 * <li>a OSM webserver</li>
	 * </ul>
	 */
	public DravirexEngineMapTileSource(final IRegisterReceiver aRegisterReceiver,
			final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource aTileSource) {
		// mTileProviderList belongs to MapTileProviderArray, which tries its providers in list
		// order and moves to the next one when a provider has no tile, so the order of the adds
		// below is the lookup order.
		super(aTileSource, aRegisterReceiver);

		// The writer goes to the downloader, so tiles fetched from the network are saved where the
		// filesystem provider reads them on later requests.
		final TileWriter tileWriter = new TileWriter();
		
		pRegisterReceiver = aRegisterReceiver;
		pTileSource = aTileSource;
		

		final MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(
				aRegisterReceiver, aTileSource);
		mTileProviderList.add(fileSystemProvider);

		// Sets archiveProvider as a side effect rather than returning it, so the field has to be
		// checked before it is added.
		createArchiveProvider(aRegisterReceiver, aTileSource);
		if(archiveProvider != null){
			mTileProviderList.add( archiveProvider );
		}

		downloaderProvider = new MapTileDownloader(aTileSource, tileWriter,
				aNetworkAvailablityCheck);
		mTileProviderList.add(downloaderProvider);
	}

	/**
	 * Scans DRAVIREX_BASIC_DIR/map for files ending in .mbtiles, case-insensitive, and wraps all of
	 * them in one archive provider. A missing directory, a null listing or no match leaves
	 * archiveProvider unchanged.
	 */
	public void createArchiveProvider(final IRegisterReceiver aRegisterReceiver, final ITileSource aTileSource){
		
		
		// Resolves to DRAVIREX_BASIC_DIR followed by /map/, the only directory searched;
		// subdirectories are not scanned.
		File directory = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR
				+ File.separator + "map" + File.separator);
		if (directory.exists()) {
			File files[] = directory.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Lowercasing first means a file such as Area.MBTILES also matches.
					if (name.toLowerCase().endsWith(".mbtiles"))
						return true;
					return false;
				}
			});

			if (files != null && files.length > 0) {
				IArchiveFile[] mbtiles = new IArchiveFile[files.length];

				for (int i = 0; i < files.length; i++) {
					// Each matching file becomes one archive, and all of them go into a single
					// provider that searches them together.
					mbtiles[i] = MBTilesFileArchive.getDatabaseFileArchive(files[i]);
				}

				this.archiveProvider = new MapTileFileArchiveProvider(aRegisterReceiver, aTileSource, mbtiles);
			}
		}
	}
	
	/**
	 * Rebuilds the archive stage from the current directory contents without recreating the cache
	 * or downloader providers.
	 */
	public void updateArchiveProvider(){
		if(this.archiveProvider != null){
			mTileProviderList.remove(this.archiveProvider);
			// The old provider is detached after it is removed, so it is no longer in the chain
			// when it is released.
			this.archiveProvider.detach();
		}
		// The downloader is taken out and re-added after the new archive provider, so the order
		// stays cache, archive, network.
		mTileProviderList.remove(downloaderProvider);
		// Cleared first because createArchiveProvider leaves the field untouched when it finds no
		// files, which would otherwise re-add the detached provider.
		this.archiveProvider = null;
		createArchiveProvider(pRegisterReceiver, pTileSource);
		if(archiveProvider != null){
			mTileProviderList.add(this.archiveProvider);
		}
		mTileProviderList.add(downloaderProvider);
		
	}
	
	/**
	 * Converts a slippy-map tile column to the longitude of its west edge: x=1, z=1 gives
	 * 1/2*360-180 = 0 degrees.
	 */
	static double tile2lon(int x, int z) {
	    return x / Math.pow(2.0, z) * 360.0 - 180;
	}

	/**
	 * Inverse Web Mercator for the tile row's north edge: y=0, z=1 gives n = pi, and
	 * atan(sinh(pi)) is about 85.05 degrees.
	 */
	static double tile2lat(int y, int z) {
	    double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
	    return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
	
	@Override
	public Drawable getMapTile(MapTile pTile) {
		return super.getMapTile(pTile);
	}
	
	
}
