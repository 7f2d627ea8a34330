/*
 * Defines project tags and projects, listed by tag id, for the host, or all at once, plus loading
 * one project by id.
 */
package cn.evledor.gongyi.app.manager;

import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.model.Project;
import cn.evledor.gongyi.app.model.ProjectTag;
import cn.evledor.gongyi.app.model.WePayKeys;

import java.util.List;

/**
 * Projects by tag, and payment. payForProject returns WePayKeys through the callback. Goal and
 * amount are ints.
 */
public interface ProjectManager extends Cleanable {

  void getProjectTags(Callback<List<ProjectTag>> callback);

  void getProjects(int tagId, Callback<List<Project>> callback);

  void getMyProjects(Callback<List<Project>> callback);

  void getAllProjects(Callback<List<Project>> callback);

  void getProject(int projectId, Callback<Project> callback);

  /**
   * Creation reports only a Boolean through the callback, not the new Project.
   */
  void createProject(String title, int tagId, int goal, String thumb, String brief,
      String description, Callback<Boolean> callback);

  void payForProject(int projectId, int amount, Callback<WePayKeys> callback);
}
