/*
 * Plain holder for one message-board topic; SocialClient.fetchTopics fills every field except
 * extraCount from the server reply.
 */
package com.bradedex.xz_cidao.module;

/**
 * 用于管理留言板的话题
 */
public class TopicInfo {
	public int id; // 对照服务器上的topic_id
	public String alias; // 对照服务器上的topic_alias
	public String name; // 对照服务器上的topic_name
	public String pointDescription; // 对照服务器上的topic_point_description
	public int privilegeRequire; // 对照服务器上的topic_privilege_require
	public int extraCount;
};
