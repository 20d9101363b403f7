/*
 * Writes each row's distance from the device's current position into a distance column of
 * configured SQLite tables. isEligibleToRun reads the table list; runSorting checks each table for
 * a primary key and adds the column if needed; findDistance takes the most accurate recent fix
 * from GCMPlugin.GPS_FROM_SERVICE and stores kilometers per row through Database.insertOrUpdate.
 * findPK must run before checkOrAddDistanceColumn because it sets the distanceColumnExist flag
 * that the latter reads.
 */
package com.brisaria.blackberry.app;

import com.brisaria.blackberry.db.Database;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutletDistanceCalculator{

    private LatLng currentLocation;
    private boolean distanceColumnExist;
    /**
     * Pattern .## keeps up to two decimals and forces no integer digit, so 111.1896 becomes 111.19
     * and 0.5 becomes .5.
     */
    private static DecimalFormat distanceFormat = new DecimalFormat(".##");

    public boolean isEligibleToRun(){
        boolean responce=false;
        // Comma-separated table names; the split does not trim, so spaces after commas stay part
        // of a name. Returns true whenever the property exists, even if no table was updated.
        String tables = ReadPropertyFile.getAllProperty().optString("AUTOMATIC_DISTANCE_CALCULATOR_IN",null);
        if(tables!=null){
            String[] allTables = tables.split(",");
            for (String str : allTables){
                runSorting(str);
            }
            responce=true;
        }
         return responce;
    }

    public void runSorting(String tableName){
        List<String> primaryKeys = findPK(tableName);
        // Tables with no column flagged as primary key are skipped entirely.
        if(primaryKeys.size()>0) {
            checkOrAddDistanceColumn(tableName);
            // Only rows whose latitude is present and non-empty are loaded; longitude is not
            // checked.
            Object data = Database.executeRawQuery("SELECT * FROM " + tableName + " WHERE latitude IS NOT NULL AND latitude !=''");
            try {
                JsonParser jsonParser = new JsonParser();
                JsonArray result = jsonParser.parse(data.toString()).getAsJsonArray();
                JSONArray dataArr = new JSONArray(data.toString());
                if (result.size() > 0){
                    findDistance(dataArr, primaryKeys, tableName);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public JSONObject getCurrentLocation() throws JSONException {
        String lat="0.0";
        String lng="0.0";
        double acc=200.0;

        JSONObject obj = new JSONObject();
        int repeat=0;
        // Scans until lat no longer refers to the initial literal, meaning some slot was picked,
        // or until 200 passes are done. Only fixes with accuracy under 200 qualify and the
        // smallest wins: slots at 50 and 30 give the one at 30. If none qualify, 0.0 is returned.
        while(lat=="0.0" && repeat<200){
            for(int j=0;j<GCMPlugin.GPS_FROM_SERVICE.length;j++){
                // Unfilled slots are null and skipped.
                if(GCMPlugin.GPS_FROM_SERVICE[j][0]!=null){
                    if(acc>Double.parseDouble(GCMPlugin.GPS_FROM_SERVICE[j][2])){
                        lat=GCMPlugin.GPS_FROM_SERVICE[j][0];
                        lng=GCMPlugin.GPS_FROM_SERVICE[j][1];
                        acc=Double.parseDouble(GCMPlugin.GPS_FROM_SERVICE[j][2]);

                    }
                }



            }
            repeat++;

        }
        obj.put("latitude",lat);
        obj.put("longitude",lng);
        return obj;
    }

    private void findDistance(JSONArray data, List<String> primaryKeys, String tableName) throws JSONException, ParseException {
        double latA = Double.parseDouble(getCurrentLocation().getString("latitude"));
        double lonA = Double.parseDouble(getCurrentLocation().getString("longitude"));
        for (int r = 0; r < data.length(); r++){
            // A latitude of 0.0 means no fix was found, so no row is updated.
            if(latA !=0.0){
                JSONObject tempObj = data.getJSONObject(r);
                Double len = distance(latA, lonA, Double.parseDouble(tempObj.getString("latitude")), Double.parseDouble(tempObj.getString("longitude")));
                // Meters are converted to kilometers before formatting, so 111189.6 m is stored as
                // 111.19.
                tempObj.put("distance", "" + distanceFormat.format(len / 1000.0));
                long status = Database.insertOrUpdate(tableName, new JSONArray().put(tempObj));
                if(status!=-1){
                    System.out.println("Outlet Successfully Updated");
                }
            }
        }


    }

    private List<String> findPK(String tableName){

        Object tableInfo=Database.executeRawQuery("pragma table_info("+tableName+");");
        List<String> pk=new ArrayList<>();
        distanceColumnExist=false;
        try{
            JSONArray meta=new JSONArray(tableInfo.toString());
            if(meta!=null && meta.length()>0){
                for(int b=0;b<meta.length();b++){
                    JSONObject obj=meta.getJSONObject(b);
                    // SQLite's table_info reports pk as the column's 1-based position in the
                    // primary key, so only the first key column is collected.
                    if(obj.getString("pk").equalsIgnoreCase("1")){
                        pk.add(obj.getString("name"));
                    }
                    if(obj.getString("name").equalsIgnoreCase("distance")){
                        distanceColumnExist=true;
                    }

                }
            }

        }catch (org.json.JSONException e){
            System.out.println(e.getMessage());
        }
        return pk;
    }

    private void checkOrAddDistanceColumn(String tableName){
        if(!distanceColumnExist){
            Database.executeRawQuery("ALTER TABLE "+tableName+" ADD COLUMN distance REAL DEFAULT 'NA';");
        }
    }

    private double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Clamps rounding error above 1, which would make acos return NaN for identical points.
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);
        // Degrees of arc times 60 nautical miles, times 1.1515 for statute miles, times 1.609344
        // for kilometers: 1 degree gives about 111.19 km, then 111189.6 m after the next line.
        dist = dist * 60 * 1.1515 * 1.609344;
        dist *= 1000;
        return dist;
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }
    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }
}
