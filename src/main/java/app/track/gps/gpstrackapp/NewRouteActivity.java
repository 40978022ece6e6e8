package app.track.gps.gpstrackapp;

/**
 * routeLL's screen: the same route list as RouteActivity.
 */
public class NewRouteActivity extends RouteActivity {
}
