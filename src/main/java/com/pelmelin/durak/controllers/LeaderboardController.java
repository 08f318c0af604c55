/*
 * Holds two growing lists of leaderboard rows, plus avatar drawables keyed by string. The
 * "points_win" type selects rowsWons, and the other types select rowsRating. The set_rows methods
 * append a fetched batch. The update_rows methods append a batch for "down" and prepend it for
 * "up", so either list can grow at both ends. get_up_place and get_down_place store the "place" of
 * the first or last row in place. return_position then finds the index of the row with that place.
 */
package com.pelmelin.durak.controllers;

import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardController {
    public int place;
    String curentType = "points_win";
    String curentKind = "user";

    public ArrayList<JSONObject> rowsWons = new ArrayList<JSONObject>();
    public ArrayList<JSONObject> rowsRating = new ArrayList<JSONObject>();
    /**
     * Scratch list used only to prepend a batch in order; it is emptied right after each use.
     */
    public ArrayList<JSONObject> newElements = new ArrayList<JSONObject>();

    public HashMap<String, Drawable> avatars = new HashMap<String, Drawable>();

    public LeaderboardController() {}

    public void set_type(String lType){
        curentType = lType;
    }

    public String get_type(){
        return  curentType;
    }

    public void set_kind(String lKind){
        curentKind = lKind;
    }

    public String get_kind(){
        return  curentKind;
    }

    public void set_rows_wons(JSONArray array) {
        for (int i=0; i<array.length(); i++) {
            rowsWons.add(array.optJSONObject(i));
        }
    }

    public void set_rows_rating(JSONArray array) {
        for (int i=0; i<array.length(); i++) {
            rowsRating.add(array.optJSONObject(i));
        }
    }

    public void update_rows_wons(JSONArray array, String direction) {
        if (direction.equals("down")) {
            for (int i=0; i<array.length(); i++) {
                rowsWons.add(array.optJSONObject(i));
            }
        } else if (direction.equals("up")) {
            for (int i=0; i<array.length(); i++) {
                newElements.add(array.optJSONObject(i));
            }
            // Inserting the whole batch at index 0 keeps its order: a batch with places 5 and 6
            // before rows 7 and 8 gives 5, 6, 7, 8.
            rowsWons.addAll(0,newElements);
            newElements.clear();
        }
    }

    public void update_rows_rating(JSONArray array, String direction) {
        if (direction.equals("down")) {
            for (int i=0; i<array.length(); i++) {
                rowsRating.add(array.optJSONObject(i));
            }
        } else if (direction.equals("up")) {
            for (int i=0; i<array.length(); i++) {
                newElements.add(array.optJSONObject(i));
            }
            rowsRating.addAll(0,newElements);
            newElements.clear();
        }
    }

    public ArrayList<JSONObject> get_rows_wons(){
        return rowsWons;
    }

    public ArrayList<JSONObject> get_rows_rating(){
        return rowsRating;
    }

    public void clear_leaderboard() {
        rowsWons.clear();
        rowsRating.clear();
    }

    public int get_up_place() {
        if (curentType.equals("points_win")) {
            // The selected list must not be empty, or get(0) throws.
            place = rowsWons.get(0).optInt("place");
            return place;
        } else {
            place = rowsRating.get(0).optInt("place");
            return place;
        }
    }

    public int get_down_place() {
        if (curentType.equals("points_win")) {
            place = rowsWons.get(rowsWons.size()-1).optInt("place");
            return place;
        } else {
            place = rowsRating.get(rowsRating.size()-1).optInt("place");
            return place;
        }
    }

    /**
     * Returns the index of the last row whose place equals the stored place, or 0 if none matches.
     * Only the "points_win" and "score" types are searched; any other type returns 0.
     */
    public int return_position() {
        int position = 0;
        if (curentType.equals("points_win")) {
            for (int i=0; i<rowsWons.size(); i++){
                if (rowsWons.get(i).optInt("place")==place) {
                    position = i;
                }
            }
        } if (curentType.equals("score")) {
            for (int i=0; i<rowsRating.size(); i++){
                if (rowsRating.get(i).optInt("place")==place) {
                    position = i;
                }
            }
        }
        return position;
    }
}
