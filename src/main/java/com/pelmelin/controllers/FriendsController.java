/*
 * Keeps a JSON array of friend entries, each with a "user" object holding an integer "id" and a
 * "kind" string. update_friend finds an entry's index through find_friend_number, then adds the
 * new entry or replaces the old one. get_type maps such an index to a numeric kind. delete_friend
 * writes null into the slot instead of removing it, so other indices stay put; the lookup skips
 * those null slots.
 */
package com.pelmelin.controllers;

import com.badlogic.gdx.Gdx;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsController {
    public JSONArray friendsList;
    public JSONObject conversations;

    public FriendsController(){
        friendsList = new JSONArray();
        conversations = new JSONObject();
    }

    /**
     * Linear scan that returns the index of the first entry whose user id matches, or -1 when none
     * does.
     */
    public int find_friend_number(int id){
        int number = -1;
        for (int i=0; i<friendsList.length(); i++){
            if (friendsList.optJSONObject(i)!=null) {
                if (friendsList.optJSONObject(i).optJSONObject("user").optInt("id")==id){
                    number = i;
                    break;
                }
            }
        }
        return  number;
    }

    /**
     * Returns 0 for "REQUEST", 1 for "INVITE" and 2 for "FRIEND"; returns -1 when number is -1 or
     * the kind is anything else.
     */
    public int get_type(int number){
        int type = -1;
        if (number!=-1){
            if (friendsList.optJSONObject(number).optString("kind").equals("REQUEST")){
                type = 0;
            } else if (friendsList.optJSONObject(number).optString("kind").equals("INVITE")){
                type = 1;
            } else if (friendsList.optJSONObject(number).optString("kind").equals("FRIEND")){
                type = 2;
            }
        }
        return  type;
    }

    public void update_friend(JSONObject newFriend){
        int number = find_friend_number(newFriend.optJSONObject("user").optInt("id"));
        // -1 means no entry has this id yet, so the entry is appended; otherwise it replaces the
        // old one at the same index.
        if (number==-1){
            friendsList.put(newFriend);
        } else {
            try {
                friendsList.put(number, newFriend);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void delete_friend(int id){
        JSONObject object = null;
        try {
            // Writing null keeps the array length unchanged, so later indices stay valid. An
            // unknown id gives index -1, and the JSONException from put is caught and printed.
            friendsList.put(find_friend_number(id),object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i=0; i<friendsList.length(); i++){
            if (friendsList.optJSONObject(i)!=null) {
                Gdx.app.log("PELMELIN friend list "+i, friendsList.optJSONObject(i).toString());
            }
        }
    }
}
