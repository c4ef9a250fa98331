// Stand-in for the device's geocoding service behind android.location.Geocoder, which can't be
// had here: a Robolectric shadow (registered by robolectric.properties `shadows=`) that geocodes
// forward and backward from the table of places in places.csv beside it.
package geostub;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {
    private static List<String[]> places;

    /** The nearest place of the table, whatever the distance. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        double scale = Math.cos(Math.toRadians(latitude));
        for (String[] place : places()) {
            double dLat = Double.parseDouble(place[4]) - latitude;
            double dLng = (Double.parseDouble(place[5]) - longitude) * scale;
            double d = dLat * dLat + dLng * dLng;
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        List<Address> result = new ArrayList<Address>();
        if (nearest != null && maxResults > 0) {
            result.add(toAddress(nearest));
        }
        return result;
    }

    /** The places whose street, city, state and zip all appear in the query, ignoring case. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        String query = locationName.toLowerCase(Locale.US);
        List<Address> result = new ArrayList<Address>();
        for (String[] place : places()) {
            if (result.size() < maxResults
                    && query.contains(place[0].toLowerCase(Locale.US))
                    && query.contains(place[1].toLowerCase(Locale.US))
                    && query.contains(place[2].toLowerCase(Locale.US))
                    && query.contains(place[3].toLowerCase(Locale.US))) {
                result.add(toAddress(place));
            }
        }
        return result;
    }

    private static Address toAddress(String[] place) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, place[0]);
        address.setLocality(place[1]);
        address.setAdminArea(place[2]);
        address.setPostalCode(place[3]);
        address.setLatitude(Double.parseDouble(place[4]));
        address.setLongitude(Double.parseDouble(place[5]));
        return address;
    }

    // Rows of places.csv without its header: street, city, state, zip, lat, lng.
    private static synchronized List<String[]> places() throws IOException {
        if (places == null) {
            List<String[]> rows = new ArrayList<String[]>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    ShadowGeocoder.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8));
            try {
                reader.readLine();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        rows.add(line.trim().split(","));
                    }
                }
            } finally {
                reader.close();
            }
            places = rows;
        }
        return places;
    }
}
