package smartmap

import mobile.map.TileSource
import org.osmdroid.util.GeoPoint

/**
 * The server's map data: the tile server the map's tiles come from and the named locations
 * shown on the map.
 */
class MapData(val tileSource: TileSource?, val locations: List<Location>) {

    /** A named place on the map, with the zoom to show it at, if the server gives one. */
    class Location(val name: String?, val position: GeoPoint, val zoom: Double?)
}
