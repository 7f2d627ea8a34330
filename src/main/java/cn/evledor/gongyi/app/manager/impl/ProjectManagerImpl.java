/*
 * Loads project lists, project tags and single projects, creates projects and requests WePay
 * payment keys through ProjectApi, each call sending the host user's access token and running
 * asynchronously via Retrofit enqueue. Each JSON reply carries an errcode. With errcode 0 the
 * "data" field is turned into model objects. With errcode 401 the caller is told the account
 * logged in elsewhere and AuthenticationManagerImpl kicks the user out. Other codes, non-2xx
 * replies and network failures become short error messages. Results go to Callback.call(result,
 * message), and the message is null on success. The three list queries share GetProjectsCallback,
 * which uses parseToProjectList and parseToProject.
 */
package cn.evledor.gongyi.app.manager.impl;

import cn.evledor.gongyi.app.api.Api;
import cn.evledor.gongyi.app.api.ProjectApi;
import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.manager.ProjectManager;
import cn.evledor.gongyi.app.manager.callback.MyCallback;
import cn.evledor.gongyi.app.model.Project;
import cn.evledor.gongyi.app.model.ProjectTag;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.model.WePayKeys;
import cn.evledor.gongyi.app.model.response.WePayResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Holds no fields: every method builds its own ProjectApi and reads the token when called, so
 * nothing needs releasing.
 */
public class ProjectManagerImpl implements ProjectManager {

    @Override
    public void getMyProjects(Callback<List<Project>> callback) {
        ProjectApi api = Api.createApi(ProjectApi.class);
        // The token is read from User.getHost() at request time, so a request made after re-login
        // uses the new token.
        Call<JSONObject> call = api.getMyProjects(User.getHost().getAccess_token());
        // Returns at once; the list reaches the caller later through
        // GetProjectsCallback.onResponse or onFailure.
        call.enqueue(new GetProjectsCallback(callback));
    }

    @Override
    public void getProjectTags(final Callback<List<ProjectTag>> callback) {
        ProjectApi api = Api.createApi(ProjectApi.class);
        Call<JSONObject> call = api.getAllTags(User.getHost().getAccess_token());
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject body = response.body();
                        // getInt throws when errcode is missing or not numeric, and so does a null
                        // body. Both land in the catch below as an internal error, whereas the
                        // other methods use optInt with -1.
                        int errcode = body.getInt("errcode");
                        if (errcode == 0) {
                            JSONArray tags = body.getJSONArray("data");
                            int length = tags.length();
                            // Stays null for an empty "data" array, so the caller gets (null,
                            // null) rather than an empty list and must treat null as "no tags".
                            List<ProjectTag> data = null;
                            if (length > 0) {
                                data = new ArrayList<>(length);
                                for (int i = 0; i < length; i++) {
                                    JSONObject tag = tags.getJSONObject(i);
                                    ProjectTag item = new ProjectTag();
                                    // id and project_count use getInt, so one tag lacking either
                                    // aborts the whole list via the catch. name and icon default
                                    // to an empty string.
                                    item.id = tag.getInt("id");
                                    item.name = tag.optString("name");
                                    item.project_count = tag.getInt("project_count");
                                    item.icon = tag.optString("icon");
                                    data.add(item);
                                }
                            }
                            callback.call(data, null);
                        } else if (errcode == 401) {
                            // The caller is notified before the kick-out runs, so it still
                            // receives this message even if the kick-out tears down the session.
                            callback.call(null, "当前帐号异地登录");
                            new AuthenticationManagerImpl().onUserKickedOut();
                        } else {
                            callback.call(null, "获取标签失败");
                        }
                    } catch (Exception e) {
                        callback.call(null, "内部错误");
                        e.printStackTrace();
                    }
                } else {
                    // A non-2xx HTTP status gets the same message as a nonzero errcode, so the
                    // caller cannot tell them apart.
                    callback.call(null, "获取标签失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                t.printStackTrace();
                // Reached on transport errors and when the body cannot be converted to a
                // JSONObject.
                callback.call(null, "网络岔气了");
            }
        });
    }

    @Override
    public void getProjects(int tagId, Callback<List<Project>> callback) {
        ProjectApi api = Api.createApi(ProjectApi.class);
        Call<JSONObject> call = api.getProjects(User.getHost().getAccess_token(), tagId);
        call.enqueue(new GetProjectsCallback(callback));
    }

    @Override
    public void getAllProjects(Callback<List<Project>> callback) {
        ProjectApi api = Api.createApi(ProjectApi.class);
        Call<JSONObject> call = api.getAllProjects(User.getHost().getAccess_token());
        call.enqueue(new GetProjectsCallback(callback));
    }

    @Override
    public void createProject(String title, int tagId, int targetAmount, String thumb, String brief, String description, final Callback<Boolean> callback) {
        ProjectApi api = Api.createApi(ProjectApi.class);
        String accessToken = User.getHost().getAccess_token();
        Call<JSONObject> call = api.createProject(accessToken, title, tagId, targetAmount, thumb, brief, description);
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    // A missing errcode becomes -1 and falls into the generic "create failed"
                    // branch.
                    int errcode = response.body().optInt("errcode", -1);
                    if (errcode == 0) {
                        callback.call(true, null);
                    } else if (errcode == 401) {
                        callback.call(false, "当前帐号异地登录");
                        new AuthenticationManagerImpl().onUserKickedOut();
                    } else {
                        callback.call(false, "创建项目失败");
                    }
                } else {
                    callback.call(false, "创建项目失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                t.printStackTrace();
                callback.call(false, "网络岔气了");
            }
        });
    }

    @Override
    public void getProject(int projectId, final Callback<Project> callback) {
        ProjectApi api = Api.createApi(ProjectApi.class);
        Call<JSONObject> call = api.getProject(projectId, User.getHost().getAccess_token());
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    int errcode = body.optInt("errcode", -1);
                    if (errcode == 0) {
                        // optJSONObject returns null when "data" is absent or not an object, and
                        // that is reported as an internal error.
                        JSONObject jsonData = body.optJSONObject("data");
                        if (jsonData != null) {
                            try {
                                // parseToProject throws for a missing id or tag_id; that case
                                // becomes an internal error rather than a partial Project.
                                Project project = parseToProject(jsonData);
                                callback.call(project, null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.call(null, "内部错误");
                            }
                        } else {
                            callback.call(null, "内部错误");
                        }
                    } else if (errcode == 401) {
                        callback.call(null, "当前帐号异地登录");
                        new AuthenticationManagerImpl().onUserKickedOut();
                    } else {
                        callback.call(null, "获取项目信息失败");
                    }
                } else {
                    callback.call(null, "获取项目信息失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                t.printStackTrace();
                callback.call(null, "网络岔气了");
            }
        });
    }

    @Override
    public void payForProject(int projectId, int amount, Callback<WePayKeys> callback) {
        ProjectApi api = Api.createApi(ProjectApi.class);
        // Unlike the other calls, the reply is handled by the shared MyCallback, which is given
        // WePayResponse.class to describe the expected response.
        Call<JSONObject> call = api.getWePayKeys(projectId, User.getHost().getAccess_token(), 1, amount);
        call.enqueue(new MyCallback<>(callback, WePayResponse.class));
    }

    /**
     * Empty because this class holds no listeners or cached data.
     */
    @Override
    public void clear() {

    }

    /**
     * Returns null, not an empty list, for an empty array. Example: "data": [] yields (null, null)
     * from GetProjectsCallback, while an absent "data" yields an empty list.
     */
    private List<Project> parseToProjectList(JSONArray jsonProjects) throws JSONException {
        int length = jsonProjects.length();
        List<Project> projects = null;
        if (length > 0) {
            projects = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                JSONObject jsonProject = jsonProjects.getJSONObject(i);
                if (jsonProject != null) {
                    projects.add(parseToProject(jsonProject));
                }
            }
        }
        return projects;
    }

    /**
     * id and tag_id are required: getInt throws JSONException if either is missing. Every other
     * string field falls back to an empty string, and support_user_count falls back to 0. Amounts
     * and rate stay as the server's strings.
     */
    private Project parseToProject(JSONObject jsonProject) throws JSONException {
        Project project = new Project();
        project.id = jsonProject.getInt("id");
        project.title = jsonProject.optString("title");
        project.tag_id = jsonProject.getInt("tag_id");
        project.tag_name = jsonProject.optString("tag_name");
        project.brief = jsonProject.optString("brief");
        project.description = jsonProject.optString("description");
        project.thumb = jsonProject.optString("thumb");
        project.target_amount = jsonProject.optString("target_amount");
        project.raised_amount = jsonProject.optString("raised_amount");
        project.support_user_count = jsonProject.optInt("support_user_count", 0);
        project.created_at = jsonProject.optString("created_at");
        project.rate = jsonProject.optString("rate");
        return project;
    }

    /**
     * Non-static so it can call the outer parseToProjectList; getMyProjects, getProjects and
     * getAllProjects each create a fresh one around the caller's callback.
     */
    private class GetProjectsCallback implements retrofit2.Callback<JSONObject> {

        private final cn.evledor.gongyi.app.base.Callback<List<Project>> callback;

        public GetProjectsCallback(cn.evledor.gongyi.app.base.Callback<List<Project>> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            if (response.isSuccessful()) {
                JSONObject body = response.body();
                // -1 marks a missing or non-numeric errcode and is routed to the internal-error
                // branch below, not the generic failure.
                int errcode = body.optInt("errcode", -1);
                if (errcode == 0) {
                    try {
                        JSONArray jsonProjects = body.optJSONArray("data");
                        if (jsonProjects != null) {
                            // May pass null when the array is empty (see parseToProjectList). A
                            // JSONException from any element fails the whole list.
                            List<Project> projects = parseToProjectList(jsonProjects);
                            callback.call(projects, null);
                        } else {
                            // 传递未定义的data时，返回一个长度为0的List
                            callback.call(new ArrayList<>(0), null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.call(null, "内部错误");
                    }
                } else if (errcode == 401) {
                    callback.call(null, "当前用户在异地登录");
                    // The caller gets the message first, then the shared kick-out handling logs
                    // the user out.
                    new AuthenticationManagerImpl().onUserKickedOut();
                } else if (errcode == -1) {
                    callback.call(null, "内部错误");
                } else {
                    callback.call(null, "获取项目失败");
                }
            } else {
                // Covers every non-2xx HTTP status.
                callback.call(null, "获取项目失败");
            }
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            t.printStackTrace();
            // Any transport failure or body conversion error for the three list queries ends here.
            callback.call(null, "网路岔气了");
        }
    }
}
