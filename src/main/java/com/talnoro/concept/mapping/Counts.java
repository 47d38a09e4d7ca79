/*
 * Mutable holder of six int counters, each read and written through a plain getter and setter pair
 * with no derived logic; a new instance starts with every count at zero because int fields default
 * to 0.
 */
package com.talnoro.concept.mapping;

public class Counts {

    private int deployments;
    private int definitions;
    private int instances;

    private int tasks;

    private int assignee;
    private int group;

    public int getDeployments() {
        return deployments;
    }

    /**
     * Setters store any int as given, so negative values are kept unchanged.
     */
    public void setDeployments(int deployments) {
        this.deployments = deployments;
    }

    public int getDefinitions() {
        return definitions;
    }

    public void setDefinitions(int definitions) {
        this.definitions = definitions;
    }

    public int getInstances() {
        return instances;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }

    public int getTasks() {
        return tasks;
    }

    public void setTasks(int tasks) {
        this.tasks = tasks;
    }

    public int getAssignee() {
        return assignee;
    }

    public void setAssignee(int assignee) {
        this.assignee = assignee;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }
}
