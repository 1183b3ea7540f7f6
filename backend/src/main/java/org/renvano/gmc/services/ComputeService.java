/*
 * Stores task-session reports coming from cluster agents, answers task queries, and pushes task
 * updates over STOMP topics. saveTaskSessions runs on a dedicated executor: for each task it keeps
 * whichever session version is newer, collects that task's attributes, notifies any watcher of the
 * session, and finally sends a per-cluster count of accepted sessions. Watchers are stored per
 * cluster and session when a subscription is added, and are removed when that subscription ends.
 * Running sessions go to UNKNOWN when their reducer node leaves the cluster or when they exceed
 * the execution timeout, and the scheduled job also asks agents to re-send sessions not updated
 * within the pull timeout.
 */
package org.renvano.gmc.services;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanExpression;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.time.Clock;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.ignite.lang.IgniteUuid;
import org.renvano.gmc.config.ComputeProperties;
import org.renvano.gmc.dto.cluster.ClusterTopologyUpdate;
import org.renvano.gmc.dto.compute.ComputeWatcher;
import org.renvano.gmc.dto.compute.ComputeWatcherKey;
import org.renvano.gmc.dto.compute.QTaskSession;
import org.renvano.gmc.dto.compute.QTaskSessionAttribute;
import org.renvano.gmc.dto.compute.TaskInfo;
import org.renvano.gmc.dto.compute.TaskInfoStatus;
import org.renvano.gmc.dto.compute.TaskSession;
import org.renvano.gmc.dto.compute.TaskSessionAttribute;
import org.renvano.gmc.dto.compute.TaskSessionAttributeKey;
import org.renvano.gmc.dto.compute.TaskSessionKey;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.repositories.ComputeWatcherRepository;
import org.renvano.gmc.repositories.compute.TaskSessionAttributeRepository;
import org.renvano.gmc.repositories.compute.TaskSessionRepository;
import org.renvano.gmc.springdata.limit.GccTableSizeLimiterService;
import org.renvano.gmc.springdata.query.QueryUtils;
import org.renvano.gmc.springdata.query.TimeRange;
import org.renvano.gmc.utils.EachCallLogging;
import org.renvano.gmc.utils.thread.ClusterIdRunnable;
import org.renvano.gmc.web.socket.SubscriptionUnsubscribeEvent;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Pageable;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;
import static org.renvano.gmc.common.StompDestinationPatterns.withTopicPrefix;
import static org.renvano.gmc.event.ClusterEventType.CLUSTER_TOPOLOGY_CHANGED;
import static org.renvano.gmc.utils.CollectionUtils.fromNullableCollection;
import static org.renvano.gmc.web.mapper.TaskMapper.taskSessionToResponse;

@Service
@RequiredArgsConstructor
public class ComputeService implements MeterBinder {

	@Qualifier("taskSessionThreadPoolExecutor")
	private final ThreadPoolTaskExecutor taskExecutor;

	private final SimpMessagingTemplate template;

	private final TaskSessionRepository taskRepo;
	private final ComputeProperties computeProps;
	private final Clock clock;
	private final TaskSessionAttributeRepository attrRepo;
	private final ComputeWatcherRepository computeWatcherRepo;
	private final GccTableSizeLimiterService tableSizeLimiterSrvc;

	public TaskSession getTaskSession(UUID clusterId, IgniteUuid taskSesId) {
		return taskRepo.findTaskSession(clusterId, taskSesId);
	}

	public Collection<TaskSessionAttribute> getTaskSessionAttributes(IgniteUuid taskSesId) {
		return attrRepo.findBySessionId(taskSesId);
	}

	/**
	 * An empty or missing list returns an already-completed future without touching the executor;
	 * otherwise the returned future completes when the wrapped batch has run.
	 */
	public Future<?> saveTaskSessions(UUID clusterId, List<TaskInfo> tasks) {
		if (F.isEmpty(tasks)) {
			//NOOP
			return CompletableFuture.completedFuture(null);
		}

		return taskExecutor.submit(new ClusterIdRunnable(clusterId, () -> {
			// At capacity the whole batch is dropped and the future still completes normally, so
			// callers cannot tell that nothing was stored.
			if (tableSizeLimiterSrvc.isTableAtCapacity("TASKSESSION")) {
				return;
			}

			long newTasksCnt = 0L;
			// A TreeMap needs TaskSessionAttributeKey to be comparable; if two tasks in one batch
			// share a session, name and cluster, the later put overwrites the earlier one.
			Map<TaskSessionAttributeKey, TaskSessionAttribute> taskAttrsToSave = new TreeMap<>();

			for (TaskInfo task : tasks) {
				TaskSessionKey newSesKey = new TaskSessionKey(task.getSessionId(), clusterId);
				TaskSession newSes = new TaskSession(clusterId, task);

				// The stored session wins ties: a stored version of 5 with incoming 5 stays, while
				// incoming 6 replaces it.
				TaskSession updatedSes = taskRepo.saveOrUpdate(newSesKey, oldSes -> {
					if (oldSes != null && oldSes.getVersion() >= newSes.getVersion()) {
						return oldSes;
					}
					else {
						return newSes;
					}
				});

				// Reference identity is checked, so the session counts only when saveOrUpdate
				// hands back the very object built above, meaning the incoming report won the
				// merge.
				if (updatedSes == newSes) {
					newTasksCnt++;

					IgniteUuid taskSesId = newSes.getId();
					Map<String, String> attrs = task.getAttributes();

					if (!F.isEmpty(attrs)) {
						// Every attribute of one task takes the task's version, not a version of
						// its own.
						long ver = task.getVersion();

						attrs.forEach((name, val) -> {
							TaskSessionAttributeKey attrKey = new TaskSessionAttributeKey(taskSesId, name, clusterId);
							taskAttrsToSave.put(attrKey, new TaskSessionAttribute(taskSesId, name, ver, val, clusterId));
						});
					}

					// The full session is pushed only if a watcher exists for this cluster and
					// session; otherwise only the batch count below is sent.
					if (computeWatcherRepo.existsById(new ComputeWatcherKey(clusterId, task.getSessionId()))) {
						template.convertAndSend(
								withTopicPrefix("/compute/{clusterId}/task-sessions/{sessionId}", clusterId, taskSesId),
								taskSessionToResponse(newSes)
						);
					}
				}
			}

			// Attributes are written in one call after the loop, and only for sessions whose write
			// won.
			if (!F.isEmpty(taskAttrsToSave)) {
				attrRepo.save(taskAttrsToSave);
			}

			// The summary topic receives only a number, for example 3 when three of five reported
			// tasks were newer than what was stored.
			if (newTasksCnt > 0) {
				template.convertAndSend(
						withTopicPrefix("/compute/{clusterId}/task-sessions", clusterId),
						newTasksCnt
				);
			}
		}));
	}

	/**
	 * Results are always limited to the cluster. Without an attribute predicate the time range
	 * goes to the reverse multi-query over startedAt; with one, the range becomes a between clause
	 * and the attribute predicate is also limited to the cluster.
	 */
	public List<TaskSession> findByPredicate(UUID clusterId, TimeRange timeRange, Predicate taskPred, Predicate attrPred, Pageable pageable) {
		taskPred = QTaskSession.taskSession.clusterId.eq(clusterId).and(taskPred);
		if (QueryUtils.isEmpty(attrPred)) {
			return taskRepo.findAllWithMultipleQueriesReverse(
					taskPred,
					QTaskSession.taskSession.startedAt,
					timeRange.getFrom(),
					timeRange.getTo(),
					pageable
			);
		}
		else {
			taskPred = QTaskSession.taskSession.startedAt.between(timeRange.getFrom(), timeRange.getTo()).and(taskPred);
			attrPred = QTaskSessionAttribute.taskSessionAttribute.clusterId.eq(clusterId).and(attrPred);
			return taskRepo.findByAttributePredicate(taskPred, attrPred, pageable);
		}
	}

	/**
	 * No cluster or time filter is added here, so the caller's predicates must carry any scoping.
	 */
	public List<TaskSession> findByAttributePredicate(Predicate taskPred, Predicate attrPred, Pageable pageable) {
		return taskRepo.findByAttributePredicate(taskPred, attrPred, pageable);
	}

	/**
	 * The watcher is keyed by cluster and session, not by subscription, and the subscription id is
	 * kept in the value for removal on unsubscribe.
	 */
	public void addTaskSessionWatcher(String subId, UUID clusterId, IgniteUuid taskSesId) {
		computeWatcherRepo.save(
				new ComputeWatcherKey(clusterId, taskSesId),
				new ComputeWatcher(taskSesId, subId, clusterId)
		);
	}

	@EventListener
	public void handleUnsubscribe(SubscriptionUnsubscribeEvent evt) {
		// This removes every watcher registered under the ended subscription, whatever sessions
		// they covered.
		computeWatcherRepo.deleteBySubscriptionId(evt.getSubscriptionId());
	}

	@EventListener
	public void onTopologyChanged(Event<?> evt) {
		// The listener receives every Event, so anything other than a topology change is ignored.
		if (evt.getType() != CLUSTER_TOPOLOGY_CHANGED) {
			return;
		}

		ClusterTopologyUpdate topUpdate = (ClusterTopologyUpdate) evt.getSource();

		if (topUpdate.isGG9Cluster()) {
			return;
		}

		Collection<UUID> nodesRemoved = topUpdate.getNodesRemoved();

		// Only attached clusters that lost at least one node are processed.
		if (!topUpdate.isAttached() || F.isEmpty(nodesRemoved)) {
			// nothing to do.
			return;
		}

		// These are sessions still RUNNING whose reducer is one of the removed nodes, so their
		// result can no longer arrive.
		BooleanExpression predicate = QTaskSession.taskSession.clusterId.eq(topUpdate.getClusterId())
				.and(QTaskSession.taskSession.status.eq(TaskInfoStatus.RUNNING))
				.and(QTaskSession.taskSession.reducerId.in(nodesRemoved));

		// Each match is marked UNKNOWN page by page, and the session returned by that write is
		// pushed to its topic.
		taskRepo.doWithAllPaged(
				predicate,
				task -> template.convertAndSend(
						withTopicPrefix("/compute/{clusterId}/task-sessions/{sessionId}", topUpdate.getClusterId(), task.getId()),
						taskSessionToResponse(setUnknownStatus(task))
				),
				computeProps.getTasksPagesize()
		);
	}

	/**
	 * This runs under the named shared lock, held for at most the configured time (30s by
	 * default), with a 10000 ms default delay between runs.
	 */
	@SchedulerLock(name = "updateLongRunningTasks", lockAtMostFor = "${control.scheduling.update-long-running-tasks.lock-at-most-for:30s}")
	@Scheduled(fixedDelayString = "${compute.grid.outdated-tasks-job-interval:10000}")
	@EachCallLogging
	public void updateLongRunningTasks() {
		// Session versions are compared with wall-clock millis, so both cutoffs are timestamps;
		// for example, with now=100000 and a pull timeout of 30000, sessions with versions below
		// 70000 are asked for again.
		long pullTs = clock.millis() - computeProps.getTaskPullTimeout();
		long unknownTs = clock.millis() - computeProps.getTaskExecutionTimeout();

		BooleanExpression predicate2 = QTaskSession.taskSession.status.eq(TaskInfoStatus.RUNNING)
				.and(QTaskSession.taskSession.version.lt(unknownTs));

		// The UNKNOWN pass runs first, so sessions it changes no longer match the RUNNING pull
		// query below.
		taskRepo.doWithAllPaged(predicate2, this::setUnknownStatus, computeProps.getOutdatedTasksJobPagesize());

		BooleanExpression predicate = QTaskSession.taskSession.status.eq(TaskInfoStatus.RUNNING)
				.and(QTaskSession.taskSession.version.lt(pullTs));

		// Pull requests are grouped by cluster, so each cluster's agent topic gets a single
		// message listing session id and reducer id pairs.
		fromNullableCollection(taskRepo.findAll(predicate))
				.collect(
						groupingBy(
								TaskSession::getClusterId,
								mapping(
										ses -> new ComputeTaskPullRequest(ses.getId(), ses.getReducerId()), toList()
								)
						)
				)
				.forEach((clusterId, taskSessions) -> {
					template.convertAndSend(withTopicPrefix("/agent/compute/{clusterId}/pull/tasks", clusterId), taskSessions);
				});
	}

	/**
	 * This is an optimistic update: the status changes only if the stored version still equals the
	 * one read, otherwise the stored session (or null if it is gone) is kept and returned; the
	 * passed object is modified in place.
	 */
	private TaskSession setUnknownStatus(TaskSession task) {
		return taskRepo.saveOrUpdate(
				new TaskSessionKey(task.getId(), task.getClusterId()),
				oldTask -> {
					if (oldTask == null || oldTask.getVersion() != task.getVersion()) {
						return oldTask;
					}
					else {
						return task.setStatus(TaskInfoStatus.UNKNOWN);
					}
				}
		);
	}

	@Override
	public void bindTo(MeterRegistry registry) {
		// The gauge calls taskRepo.count each time the registry reads it.
		Gauge.builder("repository.table.TaskSession.size", taskRepo::count)
				.baseUnit("rows")
				.description("TaskSession table size.")
				.register(registry);
	}

	/**
	 * This is the payload sent to agents, serialised with the JSON names taskSessionId and
	 * reducerId.
	 */
	@AllArgsConstructor
	@EqualsAndHashCode
	static class ComputeTaskPullRequest {

		@JsonProperty("taskSessionId")
		@Getter
		private final IgniteUuid taskSessionId;

		@JsonProperty("reducerId")
		@Getter
		private final UUID reducerId;

		@Override
		public String toString() {
			return S.toString(ComputeTaskPullRequest.class, this);
		}
	}
}
