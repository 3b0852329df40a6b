package com.zalbera.util;

import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * An Observable that notifies its observers in the order they were added, where
 * java.util.Observable notifies the latest first.
 */
@SuppressWarnings("deprecation")
public class LinkedObservable extends Observable {

	private final Set<Observer> observers = new LinkedHashSet<Observer>();

	@Override
	public synchronized void addObserver(Observer o) {
		observers.add(o);
	}

	@Override
	public synchronized void deleteObserver(Observer o) {
		observers.remove(o);
	}

	@Override
	public synchronized void deleteObservers() {
		observers.clear();
	}

	@Override
	public synchronized int countObservers() {
		return observers.size();
	}

	/**
	 * Does nothing unless setChanged was called since the last notification. Observers are called
	 * outside the lock, on a copy of the list.
	 */
	@Override
	public void notifyObservers(Object arg) {
		Observer[] list;
		synchronized (this) {
			if (!hasChanged()) {
				return;
			}
			clearChanged();
			list = observers.toArray(new Observer[observers.size()]);
		}
		for (Observer o : list) {
			o.update(this, arg);
		}
	}
}
