/*
 * Requests a route from the Google Directions web service as XML and reads the returned DOM into
 * map data. fetchDirections builds the request URL, sends a GET request and parses a successful
 * response into a Document; otherwise it returns null. Every other public method is static and
 * takes that Document. getRoutePoints flattens each step into one point list for drawing, and
 * getLegs builds one Route per leg with a RouteSegment per step. getBounds, getTotalDuration and
 * getTotalDistance read summary numbers, and all lookups go through indexOfChild, parseLatLng and
 * decodePolyline, which expect the named child elements to be present.
 */
package com.obvarex.android.dirttracks.record;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.obvarex.util.ServerAddress;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * To get driving and walking directions derived from Google Maps API.
 *
 */
public class DirectionsParser {

	private boolean verbose = false;

	public DirectionsParser(boolean verbose){
		this.verbose = verbose;
	}

	/**
	 * 
	 * @param srcHtmlAddr	-	html string of the source
	 * @param desHtmlAddr	-	html string of the destination
	 * @param mode	driving, bicycling, walking
	 * @param strWaypoints
	 * @return	the fetched XML 'Document' from the remote server
	 */
	public Document fetchDirections(String srcHtmlAddr, String desHtmlAddr
			, String mode, String strWaypoints){
		// Stays null unless the server answers 200 and the body parses, so callers must check the
		// result for null.
		Document doc = null;
		StringBuilder strBuf = new StringBuilder(ServerAddress.url("https://maps.googleapis.com/maps/api/directions/xml?origin="));
		// Origin, destination and waypoints are appended exactly as given, so they must already be
		// URL-encoded; strWaypoints must be non-null, and an empty string means no waypoints.
		strBuf.append(srcHtmlAddr);
		strBuf.append("&destination=");
		strBuf.append(desHtmlAddr);
		if (!strWaypoints.equals("")){
			strBuf.append("&waypoints=");
			// The optimize:true prefix lets the service reorder the |-separated waypoints into a
			// shorter route.
			strBuf.append("optimize:true|");
			strBuf.append(strWaypoints);
		}
		strBuf.append("&units=metric");
		strBuf.append("&mode=");
		strBuf.append(mode);
		strBuf.append("&key=YOUR_API_KEY");
        try {
			HttpURLConnection connection = (HttpURLConnection) new URL(strBuf.toString()).openConnection();
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-type", "application/x-java-serialized-object");
			connection.connect();
			int responseCode = connection.getResponseCode();
			// Any other status leaves doc null, and the catch below also turns network and parse
			// failures into a null return after printing the stack trace.
			if (responseCode == HttpURLConnection.HTTP_OK){
				InputStream is = connection.getInputStream();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Entity references stay as reference nodes in the tree instead of being replaced
				// by their text.
				factory.setExpandEntityReferences(false);
				doc = factory.newDocumentBuilder().parse(is);
			}
			connection.disconnect();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * 
	 * @param doc
	 * @return	[0]-south latitude; [1]-west longitude; [2]-north latitude; [3]-east longitude.
	 */
	public static double[] getBounds(Document doc){
		// Only the first southwest element and the first northeast element in document order are
		// read, each through its lat and lng children.
		double[] bounds = new double[4];
		NodeList nl = doc.getElementsByTagName("southwest");
		NodeList nl2 = nl.item(0).getChildNodes();
		Node nodeLat = nl2.item(indexOfChild(nl2, "lat"));
		Node nodeLng = nl2.item(indexOfChild(nl2, "lng"));
		// order south latitudes and west longitudes
		bounds[0] = Double.parseDouble(nodeLat.getTextContent());
		bounds[1] = Double.parseDouble(nodeLng.getTextContent());
		nl = doc.getElementsByTagName("northeast");
		nl2 = nl.item(0).getChildNodes();
		nodeLat = nl2.item(indexOfChild(nl2, "lat"));
		nodeLng = nl2.item(indexOfChild(nl2, "lng"));
		// order north latitudes and east longitudes
		bounds[2] = Double.parseDouble(nodeLat.getTextContent());
		bounds[3] = Double.parseDouble(nodeLng.getTextContent());
		return bounds;
	}

	/**
	 * Derived from the given XML document.
	 * 
	 * @param doc
	 * @return	All route points for drawing lines
	 */
	public static ArrayList<LatLng> getRoutePoints(Document doc){		
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		// getElementsByTagName searches the whole tree, so the steps of every leg are visited in
		// document order and their points join one list.
		NodeList nlSteps = doc.getElementsByTagName("step");
		Log.d("DirtTracks", "Direction:step length=" + nlSteps.getLength());
		if (nlSteps.getLength() > 0){
			for (int i = 0; i < nlSteps.getLength(); i++){
				Node nodeStep = nlSteps.item(i);
				NodeList nl = nodeStep.getChildNodes();
				// For each step the list gets the start point, then the decoded polyline points,
				// then the end point; a step whose polyline decodes to 3 points adds 5 entries.
				Node node = nl.item(indexOfChild(nl, "start_location"));
				NodeList nl2 = node.getChildNodes();
				Node nodeLat = nl2.item(indexOfChild(nl2, "lat"));
				Node nodeLng = nl2.item(indexOfChild(nl2, "lng"));
				double lat = Double.parseDouble(nodeLat.getTextContent());
				double lng = Double.parseDouble(nodeLng.getTextContent());
				LatLng p = new LatLng(lat, lng);
				points.add(p);

				node = nl.item(indexOfChild(nl, "polyline"));
				nl2 = node.getChildNodes();
				node = nl2.item(indexOfChild(nl2, "points"));
				ArrayList<LatLng> poly = decodePolyline(node.getTextContent());
				for (int ii = 0; ii < poly.size(); ii++){
					points.add(poly.get(ii));
				}

				node = nl.item(indexOfChild(nl, "end_location"));
				nl2 = node.getChildNodes();
				nodeLat = nl2.item(indexOfChild(nl2, "lat"));
				nodeLng = nl2.item(indexOfChild(nl2, "lng"));
				lat = Double.parseDouble(nodeLat.getTextContent());
				lng = Double.parseDouble(nodeLng.getTextContent());
				p = new LatLng(lat, lng);
				points.add(p);
			}
		}
		Log.d("DirtTracks", "Direction:points length=" + points.size());
		return points;
	}
	
	/**
	 * Builds one Route per leg element, with the leg's duration in seconds and its distance in
	 * metres. duration and distance live outside the loop, so a leg lacking
	 * either one logs the previous leg's value.
	 */
	public static ArrayList<Route> getLegs(Document doc){
		ArrayList<Route> routes = new ArrayList<Route>();
		int duration = 0, distance = 0;
		NodeList nl = doc.getElementsByTagName("leg");
		Log.d("DirtTracks", "Direction:legs length=" + nl.getLength());
		for (int i = 0; i < nl.getLength(); i++){
			// Only the leg's direct children are examined, so the duration and distance elements
			// nested inside steps are left to parseStep.
			NodeList nl1 = nl.item(i).getChildNodes();
			int lenLeg = nl1.getLength();
			Route route = new Route();
			for (int j = 0; j < lenLeg; j++){
				Node node = nl1.item(j);
				// Segments are added in the order the step elements appear inside the leg.
				if (node.getNodeName().equals("step")){
					RouteSegment segment = parseStep(node);
					route.addSegment(segment);
				}
				else if (node.getNodeName().equals("duration")){
					NodeList nl2 = node.getChildNodes();
					Node node2 = nl2.item(indexOfChild(nl2, "value"));	// duration in seconds
					duration = Integer.parseInt(node2.getTextContent());
					route.setDuration(duration);
				}
				else if (node.getNodeName().equals("distance")){
					NodeList nl2 = node.getChildNodes();
					Node node2 = nl2.item(indexOfChild(nl2, "value"));	// distance in metres
					distance = Integer.parseInt(node2.getTextContent());
					route.setDistance(distance);
				}
				else if (node.getNodeName().equals("start_location")){
					LatLng latLng = parseLatLng(node);
					route.setBeginLatitude(latLng.latitude);
					route.setBeginLongitude(latLng.longitude);
				}
				else if (node.getNodeName().equals("end_location")){
					LatLng latLng = parseLatLng(node);
					route.setEndLatitude(latLng.latitude);
					route.setEndLongitude(latLng.longitude);
				}
			}	// end of j
			routes.add(route);
			Log.d("DirtTracks", i + ". distance:" + distance + ",duration:" + duration);
		}	// end of i
		return routes;
	}
	
	/**
	 * @return	index of the first node with the given name, or -1 if there is none
	 */
	private static int indexOfChild(NodeList nl, String nodeName){
		// Linear scan that stops at the first match, so with duplicate names the earliest child
		// wins.
		int index = -1;
		for (int i = 0; i < nl.getLength(); i++){
			if (nl.item(i).getNodeName().equals(nodeName)){
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Expects lat and lng children that hold decimal text; Double.parseDouble throws
	 * NumberFormatException on anything else.
	 */
	private static LatLng parseLatLng(Node node){
		NodeList nl = node.getChildNodes();
		Node nodeLat = nl.item(indexOfChild(nl, "lat"));
		Node nodeLng = nl.item(indexOfChild(nl, "lng"));
		double lat = Double.parseDouble(nodeLat.getTextContent());
		double lng = Double.parseDouble(nodeLng.getTextContent());
		LatLng latLng = new LatLng(lat, lng);
		return latLng;
	}
	
	/**
	 * 
	 * @param encoded
	 * @return	the decoded route (without knowing what are the source and the destination
	 * because no start and end points)
	 */
	private static ArrayList<LatLng> decodePolyline(String encoded){
		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;
		// Each pass reads one latitude delta and then one longitude delta into running sums, so
		// each point is relative to the one before it and the first point is relative to zero.
		while (index < len){
			int b, shift = 0, result = 0;
			do {
				// Each character minus 63 carries five data bits, lowest chunk first; a value of
				// 32 or more in b means another chunk follows.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The lowest bit is the sign: for result 3, result>>1 is 1 and ~1 gives -2, while
			// result 4 gives +2.
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;
			
			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;
			
			// The sums count units of 1e-5 degree, so a running lat of 5150000 becomes 51.5.
			LatLng p = new LatLng(((double)lat * 1.e-5), ((double)lng * 1.e-5));
			poly.add(p);
		}
		return poly;
	}
	
	/**
	 * 
	 * @param doc
	 * @return	duration in seconds
	 */
	public static int getTotalDuration(Document doc){
		int duration = 0;
		NodeList nl3 = doc.getElementsByTagName("duration");
		for (int i = 0; i < nl3.getLength(); i++){
			NodeList nl4 = nl3.item(i).getChildNodes();
			Node node2 = nl4.item(indexOfChild(nl4, "value")); // duration in seconds
			duration += Integer.parseInt(node2.getTextContent());
		}
		// Every duration element in the document, leg and step alike, goes into the sum before it
		// is halved; one leg of 600 s with steps of 200 s and 400 s sums to 1200, which gives 600.
		duration = duration / 2;
		return duration;
	}
	
	/**
	 * 
	 * @param doc
	 * @return	distance in metres
	 */
	public static int getTotalDistance(Document doc){
		int dist = 0;
		NodeList nl3 = doc.getElementsByTagName("distance");
		for (int i = 0; i < nl3.getLength(); i++){
			NodeList nl4 = nl3.item(i).getChildNodes();
			Node node2 = nl4.item(indexOfChild(nl4, "value")); // distance in metres
			dist += Integer.parseInt(node2.getTextContent());
		}
		// Halved in the same way as in getTotalDuration: a leg of 900 m with steps of 300 m and
		// 600 m sums to 1800, which gives 900.
		dist = dist / 2;
		return dist;
	}
	
	/**
	 * Parse a segment data.
	 */
	private static RouteSegment parseStep(Node node){
		// The step must have start_location, end_location, travel_mode, html_instructions,
		// distance, duration and polyline as direct children; travel_mode text becomes the segment
		// name and the instruction text becomes the description.
		RouteSegment segment = new RouteSegment();
		NodeList nl = node.getChildNodes();
		Node nodeBegin = nl.item(indexOfChild(nl, "start_location"));
		LatLng latLng = parseLatLng(nodeBegin);
		segment.setBegin(latLng);
		Node nodeEnd = nl.item(indexOfChild(nl, "end_location"));
		latLng = parseLatLng(nodeEnd);
		segment.setEnd(latLng);
		Node nodeMode = nl.item(indexOfChild(nl, "travel_mode"));
		segment.setName(nodeMode.getTextContent());
		Node node2 = nl.item(indexOfChild(nl, "html_instructions"));
		segment.setDescription(node2.getTextContent());
		node2 = nl.item(indexOfChild(nl, "distance"));
		NodeList nl2 = node2.getChildNodes();
		node2 = nl2.item(indexOfChild(nl2, "value"));
		// distance in metres
		segment.setDistance(Integer.parseInt(node2.getTextContent()));
		node2 = nl.item(indexOfChild(nl, "duration"));
		nl2 = node2.getChildNodes();
		node2 = nl2.item(indexOfChild(nl2, "value"));
		// duration in seconds
		segment.setDuration(Integer.parseInt(node2.getTextContent()));
		node2 = nl.item(indexOfChild(nl, "polyline"));
		nl2 = node2.getChildNodes();
		// nodeMode is reused here to hold the polyline's points element.
		nodeMode = nl2.item(indexOfChild(nl2, "points"));
		ArrayList<LatLng> poly = decodePolyline(nodeMode.getTextContent());
		segment.setPoints(poly);
		return segment;
	}

}
