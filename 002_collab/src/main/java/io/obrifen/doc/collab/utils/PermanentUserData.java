package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Decoding;
import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.types.YArray;
import io.obrifen.doc.collab.types.YMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/*
 * Management for user data
 */
public class PermanentUserData {
	/**
	 * A map from user description to the delete set of the user.
	 */
	private final Map<String, DeleteSet> _dss;
	private final YMap<Object> _yusers;
	private final Doc _doc;
	private final Map<Integer, String> _clients;
	/**
	 * One daemon thread runs the tasks of this instance in order, so none keeps the JVM alive.
	 */
	private final Timer _timer = new Timer(true);

	public PermanentUserData(Doc doc) {
		this(doc, null);
	}

	/**
	 * @param storeType Maps from user description to YMap that stores client Ids and deleteSets of the
	 *                  user.
	 */
	public PermanentUserData(Doc doc, YMap<Object> storeType) {
		if (storeType == null) {
			storeType = doc.getMap("users");
		}
		this._yusers = storeType;
		this._doc = doc;
		this._clients = new HashMap<>();
		this._dss = new HashMap<>();

		// Builds the in-memory state for one stored user, under the key the user has in storeType.
		BiConsumer<YMap<Object>, String> initUser = (user, userDescription) -> {
			YArray<Uint8Array> ds = (YArray<Uint8Array>) user.get("ds");
			YArray<Uint8Array> ids = (YArray<Uint8Array>) user.get("ids");
			Consumer<Object> addClientId = clientid -> _clients.put((Integer) clientid, userDescription);
			// Merges each newly pushed encoded delete set into the user's accumulated set. Content
			// that is not a Uint8Array is skipped.
			ds.observe((event, transaction) -> {
				event.getChanges().getAdded().forEach(item -> {
					for (Object encodedDs : item.getContent().getContent()) {
						if (encodedDs instanceof Uint8Array) {
							DeleteSet mergedDs = DeleteSet.mergeDeleteSets(Arrays.asList(
									_dss.getOrDefault(userDescription, DeleteSet.createDeleteSet()),
									DeleteSet.readDeleteSet(new DSDecoderV1(Decoding.createDecoder(
											(Uint8Array) encodedDs)))));
							this._dss.put(userDescription, mergedDs);
						}
					}
				});
			});

			// Everything in the stored array is merged into any earlier entry, so a user object
			// that replaces another keeps the deletions known so far, which are then ported to it.
			this._dss.merge(userDescription,
					DeleteSet.mergeDeleteSets(ds.map(
							(encodedDs, number, type) -> DeleteSet.readDeleteSet(
									new DSDecoderV1(Decoding.createDecoder(encodedDs))))),
					(known, stored) -> DeleteSet.mergeDeleteSets(Arrays.asList(known, stored)));

			// Client ids must be Integers, or the cast in addClientId throws.
			ids.observe((event, transaction) -> {
				event.getChanges().getAdded().forEach(item -> {
					item.getContent().getContent().forEach(addClientId);
				});
			});

			ids.forEach((object, num, f) -> {
				addClientId.accept(object);
			});
		};

		// observe users
		YMap<Object> finalStoreType = storeType;
		// Every changed key re-runs initUser, which adds another pair of observers to that user's
		// arrays.
		storeType.observe((event, transaction) ->
				event.getKeysChanged().forEach(userDescription -> {
					initUser.accept((YMap) finalStoreType.get(userDescription), userDescription);
				}));

		// add initial data
		storeType.forEach((value, key, ymap) -> {
			initUser.accept((YMap) value, key);
		});
	}

	public void setUserMapping(Doc doc, int clientId, String userDescription) {
		setUserMapping(doc, clientId, userDescription, null);
	}

	public void setUserMapping(Doc doc, int clientId, String userDescription,
							   BiFunction<Transaction, DeleteSet, Boolean> filter) {
		// A null filter records the delete set of every local transaction.
		if (filter == null) {
			filter = (transaction, deleteSet) -> true;
		}
		final YMap<Object> users = this._yusers;
		YMap<Object> user = (YMap) users.get(userDescription);
		// A new user starts with empty "ids" and "ds" arrays. The code below reads both without
		// null checks.
		if (user == null) {
			user = new YMap<>();
			user.set("ids", new YArray<>());
			user.set("ds", new YArray<>());
			users.set(userDescription, user);
		}
		((YArray) user.get("ids")).push(Collections.singletonList(clientId));
		final AtomicReference<YMap> currentUser = new AtomicReference<>(user);

		// This runs on the timer thread, after the observer returns, under the transaction lock
		// so that no transaction runs meanwhile. If another object now sits under
		// userDescription, every known client id and the merged delete set are copied into it
		// once, and it becomes the user that later deletions go to.
		users.observe((event, transaction) -> _timer.schedule(new TimerTask(){
			@Override
			public void run(){
				synchronized (Transaction.LOCK) {
					YMap userOverwrite = (YMap) users.get(userDescription);
					if (userOverwrite != currentUser.get()) {
						currentUser.set(userOverwrite);
						// user was overwritten, port all data over to the next user object
						_clients.forEach((knownClientId, knownUserDescription) -> {
							if (knownUserDescription.equals(userDescription)) {
								((YArray) userOverwrite.get("ids")).push(Collections.singletonList(knownClientId));
							}
						});
						DSEncoderV1 encoder = new DSEncoderV1();
						DeleteSet ds = _dss.get(userDescription);
						if (ds != null) {
							DeleteSet.writeDeleteSet(encoder, ds);
							((YArray) userOverwrite.get("ds"))
									.push(Collections.singletonList(encoder.toUint8Array()));
						}
					}
				}
			}
		}, 0));

		BiFunction<Transaction, DeleteSet, Boolean> finalFilter = filter;
		// Only local transactions with a non-empty delete set that the filter accepts are
		// recorded. They are pushed to the user object under userDescription when the task runs.
		doc.onAfterTransaction((transaction, transactionDoc) -> _timer.schedule(new TimerTask(){
			@Override
			public void run(){
				synchronized (Transaction.LOCK) {
					var yds = (YArray) ((YMap) users.get(userDescription)).get("ds");
					final DeleteSet ds = transaction.getDeleteSet();
					if (transaction.isLocal() && ds.getClients().size() > 0 && finalFilter.apply(transaction, ds)) {
						final DSEncoderV1 encoder = new DSEncoderV1();
						DeleteSet.writeDeleteSet(encoder, ds);
						yds.push(Collections.singletonList(encoder.toUint8Array()));
					}
				}
			}
		}, 0));
	}

	/**
	 * @param clientId client ID
	 */
	public Object getUserByClientId(int clientId) {
		// Returns null for a client id that was never mapped. The maps change in transactions,
		// also on the timer thread, so they are read under the transaction lock.
		synchronized (Transaction.LOCK) {
			return this._clients.getOrDefault(clientId, null);
		}
	}

	public String getUserByDeletedId(ID id) {
		// Returns the first user whose delete set covers id. HashMap order is unspecified, so if
		// delete sets overlap, which user is returned is arbitrary.
		synchronized (Transaction.LOCK) {
			for (var entry : this._dss.entrySet()) {
				final String userDescription = entry.getKey();
				final DeleteSet ds = entry.getValue();
				if (DeleteSet.isDeleted(ds, id)) {
					return userDescription;
				}
			}
			return null;
		}
	}
}
