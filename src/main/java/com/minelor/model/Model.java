package com.minelor.model;

import java.util.List;

import org.json.JSONObject;

/**
 * 将接口返回的数据转化为实体对象
 */
public interface Model {

    /**
     * 将json对象转化为实体对象
     * @param jsonObject
     * @return
     */
    public Model JsonToModel(JSONObject jsonObject);

    /**
     * 将json数组转化为实体对象List
     * @param jsonObject
     * @return
     */
    public Model JsonToList(JSONObject jsonObject);

    /**
     * 将模型转化为json
     * @param data
     * @return
     */
    public Model ModelToJson(Model data);

    /**
     * The only method returning text rather than a Model. It serializes a whole list at once.
     */
    public String ListToJson(List<Model> models);

}
