package mobile.map

import androidx.lifecycle.LifecycleCoroutineScope
import app.model.CameraModels
import app.model.CameraModels.CameraItem
import com.velvoza.mobile.MainApplication
import java.util.ArrayList
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.future
import kotlinx.coroutines.withContext
import mobile.map.camera.CameraCoverage
import mobile.map.camera.CameraInfo
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import smartmap.MapData

class MapDataProvider(val app: MainApplication) {

    /**
     * Builds the tile URL by replacing tokens in the template URL.
     */
    private fun buildTileUrl(tileSourceUrl: String, pTileIndex: Long): String {
        // For example, "{z}/{x}/{y}" with zoom 3, x 5 and y 2 becomes "3/5/2".
        return tileSourceUrl
            .replace("{z}", MapTileIndex.getZoom(pTileIndex).toString())
            .replace("{x}", MapTileIndex.getX(pTileIndex).toString())
            .replace("{y}", MapTileIndex.getY(pTileIndex).toString())
    }

    var checking = false

    fun isChecking(): Boolean = checking

    /**
     * Checks whether the connected session has a tile source with an address,
     * loading and caching it on the session first if needed.
     *
     * @return null when no session is connected, false when the session does not
     *         support the Smart Map, otherwise whether the tile source has an address.
     */
    suspend fun checkAndSetAvailable(): Boolean? {
        val session = app.connectionSession ?: return null
        if (!session.supportsSmartMap()) return false

        // The configuration is cached on the session, so later calls skip the IO load.
        return if (null != session.configuration) {
            session.configuration.hasAddress()
        } else {
            // This stays true while the load runs and is cleared inside the IO block.
            checking = true
            withContext(Dispatchers.IO) {
                // The map data is kept on the session too, so the map reuses it.
                session.mapData = app.fetchMapData()
                session.configuration = session.mapData?.tileSource
                checking = false
                // Gives null when the server sent no map data or no tile server.
                session.configuration?.hasAddress()
            }
        }
    }

    fun checkAvailableTileSourceAsync(lifecycleScope: LifecycleCoroutineScope): CompletableFuture<Boolean?> {
        return lifecycleScope.future { checkAndSetAvailable() }
    }

    suspend fun getAllMapCameras(): ArrayList<CameraInfo> {
        return withContext(Dispatchers.IO) {
            // Gives an empty list when there is no session or no camera list.
            app.connectionSession?.allCameras?.let { toCameraList(it) }
        } ?: arrayListOf()
    }

    fun parseCoverage(cameraId: String?): CameraCoverage? {
        return app.getCameraProperties(cameraId)?.let {
            CameraCoverage(
                it["Latitude"], it["Longitude"],
                it["CoverageDirection"], it["CoverageDepth"], it["CoverageFieldOfView"]
            )
        }
    }

    fun createTileSource(url: String?): ITileSource? {
        // A null or empty template gives no tile source.
        if (url.isNullOrEmpty()) return null
        // Zoom runs from 0 to 20 with 256 px tiles. The URL override below replaces the tokens in
        // the template for each tile.
        return object : XYTileSource(
            "",
            0,
            20,
            256,
            ".png",
            arrayOf(url),
            "",
            TileSourcePolicy(2, 3)
        ) {
            override fun getTileURLString(pTileIndex: Long): String {
                return buildTileUrl(url, pTileIndex)
            }
        }
    }

    /**
     * Keeps only cameras that have a name, coverage properties and valid coverage, in their input
     * order.
     */
    fun toCameraList(cameraList: ArrayList<CameraItem>): ArrayList<CameraInfo> {
        return ArrayList<CameraInfo>().apply {
            cameraList.forEach { camera ->
                val coverage = parseCoverage(camera.id)
                if (coverage != null && camera.name != null) {
                    if (CameraCoverage.isValid(coverage)) {
                        add(CameraInfo(camera.id, camera.name, coverage))
                    }
                }
            }
        }
    }

    /**
     * Reads the server's map data: its tile server and its named locations (items of type
     * Location with Latitude, Longitude and optionally Zoom properties). Locations without a
     * valid position are left out.
     */
    fun parse(response: CameraModels?): MapData {
        val locations = ArrayList<MapData.Location>()
        response?.itemsList?.forEach { item ->
            if (item?.type == "Location") {
                val position = toGeoPoint(item.properties["Latitude"], item.properties["Longitude"])
                if (position != null) {
                    locations.add(MapData.Location(item.name, position, item.properties["Zoom"]?.toDoubleOrNull()))
                }
            }
        }
        return MapData(findTileServer(response), locations)
    }

    private fun toGeoPoint(latitude: String?, longitude: String?): GeoPoint? =
        CameraCoverage(latitude, longitude, null, null, null).position()

    /**
     * Finds the TileServer storage among the site's storages and returns a [TileSource]
     * wrapping its address.
     */
    fun findTileServer(config: CameraModels?): TileSource? {
        // The first matching item wins. A null config or item list gives null.
        val itemsList = config?.itemsList ?: return null
        for (i in itemsList) {
            if (i?.type == "TileServer" &&
                "CompanyTileService" == i.name
            ) {
                // A missing Address gives a TileSource whose hasAddress() is false.
                return TileSource(i.properties["Address"])
            }
        }
        return null
    }
}
