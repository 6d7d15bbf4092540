/*
 * Holds one entry being imported: its text fields, an error message, a checked flag marking
 * whether it is selected, and its positions. The constructor sets every text field except key to
 * "", so those getters return "" rather than null until set otherwise, while key stays null until
 * setKey is called.
 */
package com.briberel.kpnpass;

public class ImportEntry {

    private String category;
    private String name;
    private String web;
    private String email;
    private String account;
    private String password;
    private String addInfoPass;
    private String addInfo;
    private String creationDate;
    /**
     * Shown by ImportListAdapter in an editable field of the row, next to the other text fields.
     */
    private String errorText;
    private String key;
    /**
     * Primitive boolean, so setChecked with a null Boolean throws a NullPointerException on
     * unboxing, and getChecked never returns null.
     */
    private boolean checked;
    /**
     * Both positions start at -1 from the constructor until setPosition or setGroupPosition
     * assigns a value.
     */
    private Integer position;
    private Integer groupPosition;

    public ImportEntry(){
        this.category = "";
        this.name = "";
        this.web = "";
        this.email = "";
        this.account = "";
        this.password = "";
        this.addInfoPass = "";
        this.addInfo = "";
        this.creationDate = "";
        this.errorText = "";
        this.checked = false;
        this.position = -1;
        this.groupPosition = -1;
    }

    public Integer getGroupPosition(){
        return groupPosition;
    }

    public void setChecked(Boolean checked){
        this.checked = checked;
    }

    public void setPosition(Integer position){
        this.position = position;
    }

    public String getCategory(){
        return category;
    }

    public void setCategory(String category){
        this.category = category;
    }

    public void setGroupPosition(Integer groupPosition){
        this.groupPosition = groupPosition;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setWeb(String web){
        this.web = web;
    }

    public String getWeb(){
        return web;
    }

    public void setEmail(String email){
        this.email = email;
    }

    public String getEmail(){
        return email;
    }

    public void setAccount(String account){
        this.account = account;
    }

    public String getAccount(){
        return account;
    }

    public void setPassword(String password){
        this.password = password;
    }

    public String getPassword(){
        return password;
    }

    public void setAddInfoPass(String addInfoPass){
        this.addInfoPass = addInfoPass;
    }

    public String getAddInfoPass(){
        return addInfoPass;
    }

    public void setAddInfo(String addInfo){
        this.addInfo = addInfo;
    }

    public String getAddInfo(){
        return addInfo;
    }

    public void setErrorText(String errorText){
        this.errorText = errorText;
    }

    public String getErrorText(){
        return errorText;
    }

    public void setCreationDate(String creationDate){
        this.creationDate = creationDate;
    }

    public String getCreationDate(){
        return creationDate;
    }

    public void setKey(String key){this.key = key;}

    public String getKey(){return key;}

    public Boolean getChecked(){
        return checked;
    }
}
