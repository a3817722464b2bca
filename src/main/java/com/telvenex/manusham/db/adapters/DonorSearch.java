/*
 * Runs read queries against local SQLite tables through the singleton DAOs and returns each result
 * as a JSONArray. doSearch joins donors to their blood group, location, area and district, then
 * narrows them to one blood group inside a latitude/longitude box. The other methods fetch whole
 * lookup tables, or the locations for one district and area. Every method logs its result before
 * returning it.
 */
package com.telvenex.manusham.db.adapters;

import android.util.Log;

import com.telvenex.manusham.db.dao.Area;
import com.telvenex.manusham.db.dao.BloodGrp;
import com.telvenex.manusham.db.dao.District;
import com.telvenex.manusham.db.dao.Donor;
import com.telvenex.manusham.db.dao.Location;

import org.json.JSONArray;

public class DonorSearch {
    private static DonorSearch ourInstance = new DonorSearch();

    public static DonorSearch getInstance() {
        return ourInstance;
    }

    private DonorSearch() {}
    /**
     * Bounds are inclusive, so latmin 10.0 and latmax 10.5 keep a location at latitude 10.5. Donor
     * joins blood group and location, while area and district join through location, so each row
     * carries columns from all five tables under the aliases each DAO declares.
     */
    public JSONArray doSearch(String bgId,Number latmin,Number latmax,Number lonmin,Number lonmax){
        Log.d("DonorSearch", "doSearch " +bgId+","+latmin+","+latmax+","+lonmin+","+lonmax);
        Donor donor = Donor.getInstance();
        BloodGrp bloodGrp = BloodGrp.getInstance();
        Location location = Location.getInstance();
        Area area = Area.getInstance();
        District district = District.getInstance();
        // Single quotes in bgId are doubled so it stays one SQL string literal: a'b becomes
        // 'a''b'.
        JSONArray donors = donor.select(bloodGrp, location, area, district)
                .join(bloodGrp.getTable()).on(donor, bloodGrp)
                .join(location.getTable()).on(donor, location)
                .join(area.getTable()).on(location, area)
                .join(district.getTable()).on(location, district)
                .where(bloodGrp.getTable() + ".id='" + bgId.toString().replace("'", "''") + "'")
                .where(location.getTable()+".latitude>='"+latmin.toString()+"'")
                .where(location.getTable()+".latitude<='"+latmax.toString()+"'")
                .where(location.getTable()+".longitude>='"+lonmin.toString()+"'")
                .where(location.getTable()+".longitude<='"+lonmax.toString()+"'")
                .execute().json();
        Log.d("testing", donors.toString());
        return donors;
    }
    public JSONArray getBloodGroups() {
        BloodGrp bloodGrp = BloodGrp.getInstance();
        JSONArray bgArr = bloodGrp.find()
                .execute()
                .json();
        Log.d("test db: bg ", bgArr.toString());
        return bgArr;
    }

    public JSONArray getDistricts() {
        District district = District.getInstance();
        JSONArray darray = district.find()
                .execute()
                .json();
        Log.d("test db: district ", darray.toString());
        return darray;
    }

    public JSONArray getArea() {
        Area area = Area.getInstance();
        // Sorts on the area alias, which is the area name, in ascending order.
        JSONArray alarray = area.find().sort("area","ASC")
                .execute()
                .json();
        Log.d("test db: area ", alarray.toString());
        return alarray;
    }

    public JSONArray getLocation(String dId, String aId) {

        Area area = Area.getInstance();
        District district = District.getInstance();
        Location location = Location.getInstance();
        // Here the DAOs are passed to join with no on() clause; the result keeps locations whose
        // district id and area id equal the given ids, with quotes doubled as in doSearch.
        JSONArray larray = location.select(district, area)
                .join(district)
                .join(area)
                .where(district.getTable() + ".id='" + dId.toString().replace("'", "''") + "'")
                .where(area.getTable() + ".id='" + aId.toString().replace("'", "''") + "'")
                .execute()
                .json();
        Log.d("test db: location ", larray.toString());
        return larray;
    }

}
